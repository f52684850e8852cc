/*
 * Sends one JSON request to the API and returns the email-change payload from the response
 * envelope. It configures the connection, writes the optional body, then reads the response and
 * checks it in a fixed order: HTTP status, the start idempotency headers when startIssuedAt is
 * given, envelope decoding, and finally the envelope's ok flag and data. Every failure leaves
 * through asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmailChangePayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal fun RalveVelApi.sendEmailChangeJson(
    path: String,
    baseUrl: String,
    body: String? = null,
    startIssuedAt: Long? = null,
    method: String = "POST",
    headers: Map<String, String> = emptyMap(),
    replayable: Boolean = false,
): EmailChangePayload {
    try {
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers are applied after Accept and Accept-Language, so they can replace
            // those two, but Content-Type is set afterwards and wins whenever a body is sent.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                if (body != null) {
                    // Non-replayable requests stream a fixed length counted in UTF-8 bytes, not
                    // characters ("ä" counts as 2), and do not follow redirects.
                    setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
                }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            val responseBody = connection.readResponse()
            val status = connection.responseCode
            if (status !in 200..299) {
                throw status.httpException(responseBody)
            }
            if (startIssuedAt != null) {
                // A start request must confirm the start-v1 idempotency contract with a key expiring one day after issue.
                val contractHolds = status == 201 &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                    runCatching {
                        // A missing or malformed expiry header makes parse throw, which
                        // runCatching turns into false; for example, startIssuedAt 1_000 requires
                        // an expiry of exactly 87_400 epoch seconds.
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At"))
                            .epochSecond == startIssuedAt + 86_400L
                    }.getOrDefault(false)
                if (!contractHolds) {
                    // Any 2xx other than 201, or a missing Replayed header, fails here, before the
                    // body is decoded.
                    throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
                }
            }
            val envelope = try {
                json.decodeFromString<ApiEnvelope<EmailChangePayload>>(responseBody)
            } catch (problem: Exception) {
                throw RalveVelApiException(
                    localizedText(R.string.api_invalid_response),
                    ApiFailureKind.InvalidResponse,
                    cause = problem,
                )
            }
            // A well-formed envelope can still report failure; its code feeds both errorCode and
            // the localized user message.
            if (!envelope.ok || envelope.data == null) {
                throw RalveVelApiException(
                    message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    requestId = envelope.meta?.requestId,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                )
            }
            return envelope.data
        } finally {
            // Runs on every path, including the throws above, so the connection is released before
            // any exception is mapped.
            connection.disconnect()
        }
    } catch (problem: Exception) {
        // Every exception from the block above, including the RalveVelApiException instances it
        // throws, passes through asApiException.
        throw problem.asApiException()
    }
}
