/*
 * Performs one JSON HTTP call on the IO dispatcher and returns the reply's EmptyPayload or throws.
 * The steps run in a fixed order. The connection is configured, then the optional body is written,
 * then the response body and status are read. After that the status, the idempotency headers of a
 * start request and the envelope are checked, and the connection is disconnected whichever way the
 * call ends. Any exception, including those raised by these checks, is rethrown through
 * asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/** Sends the resend-verification request and returns the envelope's non-null [EmptyPayload] data. */
suspend fun RalveVelApi.resendVerificationRequest(
    path: String,
    baseUrl: String,
    bodyJson: String?,
    startIssuedAt: Long?,
    method: String,
    extraHeaders: Map<String, String>,
    authorizedReplay: Boolean,
): EmptyPayload = withContext(Dispatchers.IO) {
    try {
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            extraHeaders.forEach { (key, value) -> setRequestProperty(key, value) }
            // Disabling redirects and fixing the streaming length apply only to calls that are not
            // an authorized replay; a replay keeps the connection's defaults for both.
            if (!authorizedReplay) {
                instanceFollowRedirects = false
                bodyJson?.let {
                    // The length is counted in UTF-8 bytes, not characters: {"n":"é"} is 9
                    // characters but 10 bytes, and the declared length has to match exactly what
                    // the writer below sends.
                    setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size)
                }
            }
            // doOutput must be set here, before connection.outputStream is requested when the body
            // is written.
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
            // The body is read before the status is checked, so a non-2xx reply still hands its
            // body to httpException.
            val body = connection.readResponse()
            val status = connection.responseCode
            if (status !in 200..299) throw httpException(status, body)
            // A start request must come back with a matching idempotency contract whose key expires one day after issue.
            if (startIssuedAt != null) {
                // All four conditions must hold. For example, with startIssuedAt = 1000 the expiry
                // header must parse to epoch second 87400. A missing or unparsable header makes
                // Instant.parse throw, and runCatching turns that into false.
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
                json.decodeFromString<ApiEnvelope<EmptyPayload>>(body)
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error,
                )
            }
            val payload = envelope.data
            // A reply whose ok flag is false and a reply with ok but null data are both rejected
            // as Client failures carrying the server's code and request id.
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
            // This runs on success and on every exception thrown after the connection was opened.
            connection.disconnect()
        }
    } catch (error: Exception) {
        throw error.asApiException()
    }
}
