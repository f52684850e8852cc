/*
 * Sends one JSON request that completes an email change and decodes the reply into an
 * EmailChangePayload, doing its blocking I/O on the IO dispatcher. The request is configured and
 * the optional body is written before the response is read. The reply then has to pass the 2xx
 * status check, the start-request header check when startIssuedAt is non-null, and the envelope
 * check. Only then is its data returned. Every path disconnects the connection, and every
 * exception is rethrown as the result of asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmailChangePayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pass startIssuedAt only for a start request. When it is null, the idempotency header checks are
 * skipped entirely.
 */
internal suspend fun RalveVelApi.sendCompleteEmailChangeJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): EmailChangePayload = withContext(Dispatchers.IO) {
    try {
        val url = makeUrl(path, baseUrl)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            applyTimeouts(connection)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", languageTag())
            // Headers are applied in this order so that caller entries can replace the default
            // Accept or Accept-Language value.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // When replayable is false, redirects stay off and streaming is fixed-length. Both are
            // set before any output is opened, because a fixed length cannot be set after the
            // connection starts.
            if (!replayable) {
                connection.instanceFollowRedirects = false
                // The size is taken from the UTF-8 bytes: "ü" counts as 2, not 1.
                body?.let { connection.setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
            }
            body?.let {
                connection.doOutput = true
                // This is set after the caller headers, so a body is always sent with this
                // Content-Type.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(it) }
            }

            val responseBody = readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) {
                throw httpException(status, responseBody)
            }
            // A start request must come back with the expected idempotency contract and a key that expires one day after issue.
            if (startIssuedAt != null && (status != 201 ||
                connection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                connection.getHeaderField("Idempotency-Replayed") !in listOf("true", "false") ||
                !runCatching { Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400L }.getOrDefault(false))
            ) {
                // Suppose startIssuedAt is 5000. The reply must be status 201, carry
                // Idempotency-Replayed of exactly "true" or "false", and have an expiry at epoch
                // second 91400. A 200 reply fails here even though it passed the range check.
                throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
            }
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(EmailChangePayload.serializer()), responseBody)
            } catch (cause: Exception) {
                // A decoding failure keeps the original exception as its cause and is reported as
                // InvalidResponse.
                throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = cause)
            }
            // An envelope with ok true but no data is treated like an error envelope, using the
            // fallback message when error is null.
            if (!envelope.ok || envelope.data == null) {
                throw RalveVelApiException(
                    envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                    requestId = envelope.meta?.requestId,
                )
            }
            return@withContext envelope.data
        } finally {
            connection.disconnect()
        }
    } catch (cause: Exception) {
        // RalveVelApiException instances thrown inside the try block also pass through
        // asApiException.
        throw asApiException(cause)
    }
}
