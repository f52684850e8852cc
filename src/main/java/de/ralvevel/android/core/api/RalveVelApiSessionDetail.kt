/*
 * Performs one JSON request against the API and yields a SessionDetailPayload. Headers and
 * timeouts are set first, then the body is written and the reply is read once. The status, the
 * start-contract headers and the envelope are checked in that order, and each failing check
 * throws. The inner finally disconnects before the outer catch runs, so cleanup happens before any
 * error is converted.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.SessionDetailPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

/**
 * Sends one request and returns the envelope's data, or throws. Every failure, including the
 * RalveVelApiException thrown here, is passed through asApiException.
 */
internal fun RalveVelApi.sendSessionDetail(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean
): SessionDetailPayload {
    try {
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                if (body != null) setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        // The body is written, and its stream closed by use, before the reply is read.
        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
            }
            val responseBody = readResponse(connection)
            // The body is read before the status check, so a non-2xx reply such as 409 reaches
            // httpException together with its text.
            if (connection.responseCode !in 200..299) throw httpException(connection.responseCode, responseBody)
            // Start requests must confirm the idempotency contract with a key expiring 24h after issue.
            if (startIssuedAt != null) {
                // Only 201 passes here, so a 200 reply fails the start check even though it passed
                // the 2xx test above.
                val start201 = connection.responseCode == 201
                // A missing header returns null, which is not in the list, so this check fails.
                val replayHeader = connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
                val issued = connection.getHeaderField("Idempotency-Contract") == "start-v1"
                val expires = runCatching { Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond }.getOrNull() == startIssuedAt + 86_400L
                if (!start201 || !replayHeader || !issued || !expires) {
                    throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
                }
            }
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(SessionDetailPayload.serializer()), responseBody)
            } catch (cause: Exception) {
                // A body that does not decode as an envelope of SessionDetailPayload becomes an
                // InvalidResponse failure, even when the status was 2xx.
                throw RalveVelApiException(localizedText(R.string.api_invalid_response), kind = ApiFailureKind.InvalidResponse, cause = cause)
            }
            // Data is returned only when ok is true and data is non-null. Otherwise the envelope's
            // error text, code and request id go into a Client failure, with localized text used
            // when error is null.
            return envelope.data.takeIf { envelope.ok && it != null }
                ?: throw RalveVelApiException(
                    envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                    requestId = envelope.meta?.requestId
                )
        } finally {
            connection.disconnect()
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
}
