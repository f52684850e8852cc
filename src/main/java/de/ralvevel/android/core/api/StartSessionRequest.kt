/*
 * Sends one JSON request over HttpURLConnection and returns the data field of the decoded
 * ApiEnvelope, using the serializer the caller passes. First the connection is built and
 * configured. Then the body is written, the response read and the status checked. An optional
 * start-binding check on response headers runs next, and finally the envelope is decoded and
 * validated. Exceptions from both the setup phase and the exchange go through asApiException, and
 * once the exchange starts the connection is disconnected in a finally block.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.serialization.KSerializer

internal fun <T> RalveVelApi.startSessionRequest(
    path: String,
    baseUrl: String,
    body: String?,
    serializer: KSerializer<T>,
    startIssuedAt: Long? = null,
    method: String = "GET",
    headers: Map<String, String> = emptyMap(),
    replayable: Boolean = false,
): T {
    val connection = try {
        val url = path.makeUrl(baseUrl)
        (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // For non-replayable requests, redirects are not followed and the body is streamed
            // with a fixed length counted in UTF-8 bytes, not characters. A body "ü" therefore
            // declares 2 bytes, which matches what the UTF-8 writer below sends.
            if (!replayable) {
                instanceFollowRedirects = false
                val bytes = body?.toByteArray(Charsets.UTF_8)
                if (bytes != null) setFixedLengthStreamingMode(bytes.size)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw error.asApiException()
    }

    return try {
        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { stream ->
                    stream.write(body)
                }
            }

            val rawBody = connection.readResponse()
            val status = connection.responseCode
            // Any status outside 2xx is thrown here with the raw body, before any header or
            // envelope check runs.
            if (status !in 200..299) throw httpException(status, rawBody)
            // Only status 201 passes, so a 200 fails the binding check. A missing Replayed header
            // is null and fails the list test. A missing or malformed expiry makes Instant.parse
            // throw, which runCatching turns into false. Example: startIssuedAt 1000 needs an
            // expiry whose epochSecond is 87400.
            if (startIssuedAt != null) {
                // The start response must confirm the idempotency contract and a key expiry one day after issue.
                val startBindingValid =
                    status == 201 &&
                        connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                        connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                        runCatching {
                            Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                                startIssuedAt + 86400L
                        }.getOrDefault(false)
                if (!startBindingValid) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch",
                    )
                }
            }
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(serializer), rawBody)
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error,
                )
            }
            // An envelope with ok true but null data still counts as a client failure, using the
            // server's error text when one is present.
            if (!envelope.ok || envelope.data == null) {
                throw RalveVelApiException(
                    message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    userMessage = ApiFailureKind.Client.localizedFailure(envelope.code),
                    requestId = envelope.meta?.requestId,
                )
            }
            envelope.data
        } finally {
            // Disconnect runs on success and on every failure, before the outer catch converts the
            // error.
            connection.disconnect()
        }
    } catch (error: Exception) {
        throw error.asApiException()
    }
}
