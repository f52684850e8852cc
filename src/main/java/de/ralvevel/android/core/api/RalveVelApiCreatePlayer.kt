/*
 * Sends one JSON request to a path on the given server, on the IO dispatcher, and returns the
 * EmptyPayload from the reply envelope. The work runs in three stages: configure the connection,
 * write the optional body, then read and validate the reply. The start idempotency headers are
 * checked only when an issue time is passed. Each stage sends its failures through asApiException,
 * and the connection is disconnected on every exit after it opens.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun RalveVelApi.sendCreatePlayer(
        path: String,
        serverUrl: String,
        requestBody: String?,
        startIntegrityIssuedAtSeconds: Long?,
        method: String,
        headers: Map<String, String>,
        redirectSafe: Boolean,
    ): EmptyPayload = withContext(Dispatchers.IO) {
        val connection = try {
            (makeUrl(path, serverUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                applyTimeouts()
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", languageTag())
                // Caller headers are applied after Accept and Accept-Language, so they replace
                // those two. Content-Type is set later, so it overrides a caller value whenever
                // there is a body.
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                if (!redirectSafe) {
                    instanceFollowRedirects = false
                    if (requestBody != null) {
                        // The declared length is the UTF-8 byte count, not the character count: a
                        // body of "é" is 1 character but 2 bytes, so 2 is declared, and any
                        // mismatch makes the write fail.
                        setFixedLengthStreamingMode(requestBody.toByteArray(StandardCharsets.UTF_8).size)
                    }
                }
                if (requestBody != null) {
                    // Without doOutput, asking for outputStream throws, so it is set only when a
                    // body exists.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (exc: Exception) {
            throw exc.asApiException()
        }

        try {
            if (requestBody != null) {
                connection.outputStream.writer(StandardCharsets.UTF_8).use { it.write(requestBody) }
            }
        } catch (exc: Exception) {
            // This stage lies outside the later finally block, so the connection is released here
            // before rethrowing.
            connection.disconnect()
            throw exc.asApiException()
        }

        try {
            // The body is read before the status check so that the text of a non-2xx reply can be
            // handed to httpException.
            val responseBody = connection.readResponse()
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                throw httpException(statusCode, responseBody)
            }
            // A start request must confirm the start-v1 idempotency contract with a key expiring 24h after issue.
            startIntegrityIssuedAtSeconds?.let { issuedAt ->
                val validCreated = statusCode == 201 &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
                // Instant.parse throws on a missing or malformed header, and runCatching turns
                // that into false. With issuedAt 1000, only an expiry whose epoch second is
                // exactly 87400 passes.
                val validExpiry = runCatching {
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == issuedAt + 86_400
                }.getOrDefault(false)
                if (!validCreated || !validExpiry) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch",
                    )
                }
            }
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), responseBody)
            } catch (exc: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = exc,
                )
            }
            // A reply with ok=true but null data also fails. envelope.error is used as the message
            // when present.
            if (!envelope.ok || envelope.data == null) {
                throw RalveVelApiException(
                    message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                    requestId = envelope.meta?.requestId,
                )
            }
            envelope.data
        } catch (exc: Exception) {
            // Every failure from this stage passes through asApiException before it leaves,
            // including the RalveVelApiExceptions thrown above.
            throw exc.asApiException()
        } finally {
            connection.disconnect()
        }
    }
