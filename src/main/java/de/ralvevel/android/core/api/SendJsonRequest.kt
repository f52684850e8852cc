/*
 * Generic form of the JSON request pipeline, decoding the envelope's data as any serializable type
 * T. It keeps the same order of steps. First the connection is set up and the optional UTF-8 body
 * is written. Then the body and status are read, and the checks run in turn: the 2xx range, the
 * start-request idempotency headers, and the envelope's ok flag and non-null data. The connection
 * is always disconnected, and every failure leaves through asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * inline with reified T lets decodeFromString resolve the ApiEnvelope<T> serializer from the
 * caller's type argument.
 */
internal suspend inline fun <reified T> RalveVelApi.sendJsonRequest(
    path: String,
    baseUrl: String,
    bodyJson: String?,
    startIssuedAt: Long?,
    method: String,
    extraHeaders: Map<String, String>,
    authorizedReplay: Boolean,
): T = withContext(Dispatchers.IO) {
    try {
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            extraHeaders.forEach { (key, value) -> setRequestProperty(key, value) }
            // For a non-replay call, redirects are refused and, when a body exists, its byte
            // length is declared up front.
            if (!authorizedReplay) {
                instanceFollowRedirects = false
                bodyJson?.let {
                    setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size)
                }
            }
            if (bodyJson != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            bodyJson?.let { body ->
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            // The response body is fetched first so that error statuses can carry it into
            // httpException.
            val body = connection.readResponse()
            val status = connection.responseCode
            if (status !in 200..299) throw httpException(status, body)
            // A start request must come back with a matching idempotency contract whose key expires one day after issue.
            if (startIssuedAt != null) {
                // A start request passes only with status 201, contract start-v1, a replay flag of
                // exactly true or false, and an expiry 86,400 seconds after startIssuedAt. For
                // example, issue time 5000 needs expiry 91400.
                val contractHonoured =
                    status == 201 &&
                        connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                        connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                        runCatching {
                            Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                                startIssuedAt + 86_400L
                        }.getOrDefault(false)
                if (!contractHonoured) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch",
                    )
                }
            }

            val envelope = try {
                // Any decoding failure, including malformed JSON or a data shape that does not fit
                // T, becomes an InvalidResponse error that keeps the original as its cause.
                json.decodeFromString<ApiEnvelope<T>>(body)
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error,
                )
            }
            val payload = envelope.data
            // A missing payload counts as failure even when ok is true, so callers never receive
            // null T.
            if (!envelope.ok || payload == null) {
                throw RalveVelApiException(
                    message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    requestId = envelope.meta?.requestId,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                )
            }
            payload
        } finally {
            // Disconnecting here also covers the contract and envelope exceptions thrown above.
            connection.disconnect()
        }
    } catch (error: Exception) {
        // Errors raised by this function itself also pass through this conversion before reaching
        // the caller.
        throw error.asApiException()
    }
}
