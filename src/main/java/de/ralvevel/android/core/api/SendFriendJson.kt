/*
 * Sends one JSON request to the API and returns the friends payload from the response envelope. It
 * builds and configures the connection, writes the optional body, and then validates the response
 * in order: HTTP status, the start idempotency headers when startIssuedAt is given, envelope
 * decoding, and the envelope's ok flag and data. Every failure is rethrown through asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.FriendsPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal fun RalveVelApi.sendFriendJson(
    path: String,
    baseUrl: String,
    body: String? = null,
    startIssuedAt: Long? = null,
    method: String = "POST",
    headers: Map<String, String> = emptyMap(),
    replayable: Boolean = false,
): FriendsPayload {
    try {
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers come after Accept and Accept-Language and can override them, while
            // Content-Type is set later and overrides any caller value when a body exists.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                if (body != null) {
                    // When not replayable, redirects are disabled and the body is streamed with a
                    // fixed length in UTF-8 bytes, so multi-byte characters count more than once.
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
                        // A null or unparsable expiry header throws inside runCatching and yields
                        // false; startIssuedAt 1_000 needs an expiry of exactly 87_400 epoch
                        // seconds.
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At"))
                            .epochSecond == startIssuedAt + 86_400L
                    }.getOrDefault(false)
                if (!contractHolds) {
                    // A 200 instead of 201, or an absent Replayed header, also ends here, before
                    // the payload is decoded.
                    throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
                }
            }
            val envelope = try {
                json.decodeFromString<ApiEnvelope<FriendsPayload>>(responseBody)
            } catch (problem: Exception) {
                throw RalveVelApiException(
                    localizedText(R.string.api_invalid_response),
                    ApiFailureKind.InvalidResponse,
                    cause = problem,
                )
            }
            // A decodable envelope may still signal failure; its code becomes both errorCode and
            // the source of the localized user message.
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
            // Executes on success and on every throw, so the connection is closed before the outer
            // catch maps the exception.
            connection.disconnect()
        }
    } catch (problem: Exception) {
        // Exceptions thrown inside, including this method's own RalveVelApiException instances,
        // are all passed through asApiException.
        throw problem.asApiException()
    }
}
