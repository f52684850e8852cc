/*
 * Sends one JSON request that withdraws support for a game request and returns the decoded
 * mutation payload, doing the network work on the IO dispatcher. After the connection is set up
 * and any body written, the reply must pass four checks in turn: a 2xx status, the
 * start-idempotency headers when startIssuedAt is given, a decodable envelope, and an envelope
 * marked ok with data. Any exception is rethrown through asApiException, and the connection is
 * disconnected whether the call succeeds or fails.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.GameRequestMutationPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendJsonWithdrawGameRequestSupport(
    path: String,
    baseUrl: String?,
    bodyText: String?,
    startIssuedAt: Long?,
    method: String,
    extraHeaders: Map<String, String>,
    replayable: Boolean,
): GameRequestMutationPayload {
    return withContext(Dispatchers.IO) {
        // Only assigned once openConnection succeeds; the inner finally starts after this, so
        // disconnect is never called on an unset connection.
        lateinit var connection: HttpURLConnection
        try {
            connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                applyTimeouts()
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", languageTag())
                extraHeaders.forEach { (key, value) -> setRequestProperty(key, value) }
                // Without replay, redirects are not followed and a body is streamed with a fixed
                // length rather than held in memory.
                if (!replayable) {
                    instanceFollowRedirects = false
                    if (bodyText != null) {
                        // Fixed length uses UTF-8 byte count, so {"a":"ä"} with 9 characters is
                        // sent as 10 bytes.
                        setFixedLengthStreamingMode(bodyText.toByteArray(Charsets.UTF_8).size)
                    }
                }
                bodyText?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }

            try {
                bodyText?.let { text ->
                    val outputStream = connection.outputStream
                    OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(text)
                    }
                }

                val responseText = connection.readResponse()
                val statusCode = connection.responseCode

                // Any status outside 200..299, such as 409, is turned into an httpException that
                // carries the already read response text.
                if (statusCode !in 200..299) {
                    throw httpException(statusCode, responseText)
                }

                // A start request must come back with the idempotency contract and a key expiring one day after issue.
                if (startIssuedAt != null) {
                    val replayHeader = connection.getHeaderField("Idempotency-Replayed")
                    // Passing needs status 201 exactly, contract start-v1, a replay header that is
                    // literally "true" or "false", and an expiry one day past issue, e.g.
                    // startIssuedAt 1700000000 requires 1700086400. A null or malformed expiry
                    // header throws inside runCatching and yields false.
                    val hasValidStartIdempotencyEvidence =
                        statusCode == 201 &&
                            connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                            (replayHeader == "true" || replayHeader == "false") &&
                            runCatching {
                                Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                                    startIssuedAt + 86400L
                            }.getOrDefault(false)

                    if (!hasValidStartIdempotencyEvidence) {
                        throw RalveVelApiException(
                            localizedText(R.string.start_draft_blocked),
                            errorCode = "start_contract_mismatch",
                        )
                    }
                }

                // Decoding failures of the GameRequestMutationPayload envelope are reported as
                // InvalidResponse with the original error as cause.
                val envelope = try {
                    json.decodeFromString(
                        ApiEnvelope.serializer(GameRequestMutationPayload.serializer()),
                        responseText,
                    )
                } catch (error: Exception) {
                    throw RalveVelApiException(
                        localizedText(R.string.api_invalid_response),
                        ApiFailureKind.InvalidResponse,
                        cause = error,
                    )
                }

                // An envelope with ok false, or ok true but no data, is a Client failure carrying
                // the server code and request id.
                if (!envelope.ok || envelope.data == null) {
                    val errorText = envelope.error ?: localizedText(R.string.api_unexpected_response)
                    throw RalveVelApiException(
                        errorText,
                        ApiFailureKind.Client,
                        errorCode = envelope.code,
                        requestId = envelope.meta?.requestId,
                        userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                    )
                }

                envelope.data
            } finally {
                // Runs after success and after every throw above, including the contract and
                // envelope failures.
                connection.disconnect()
            }
        } catch (error: Exception) {
            throw error.asApiException()
        }
    }
}
