/*
 * Performs one HTTP call with an optional JSON body on the IO dispatcher and returns the
 * PlayerGroupsPayload decoded from the reply envelope. The connection is configured first, then
 * the body is written, and then the status, the optional start idempotency headers and the
 * envelope are checked in that order. Any failure is rethrown through asApiException, and the
 * connection is disconnected whether the call succeeds or fails.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.PlayerGroupsPayload
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun RalveVelApi.sendCreatePlayerGroup(
        path: String,
        serverUrl: String,
        requestBody: String?,
        startIntegrityIssuedAtSeconds: Long?,
        method: String,
        headers: Map<String, String>,
        redirectSafe: Boolean,
    ): PlayerGroupsPayload = withContext(Dispatchers.IO) {
        val connection = try {
            (makeUrl(path, serverUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                applyTimeouts()
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", languageTag())
                // Each caller header replaces any value set earlier under the same name.
                // Content-Type is written afterwards, so a caller cannot change it when a body is
                // sent.
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                if (!redirectSafe) {
                    instanceFollowRedirects = false
                    if (requestBody != null) {
                        // Fixed-length streaming needs the exact byte size. For example, "ä€" is 2
                        // characters but 5 UTF-8 bytes, so 5 is declared.
                        setFixedLengthStreamingMode(requestBody.toByteArray(StandardCharsets.UTF_8).size)
                    }
                }
                if (requestBody != null) {
                    // outputStream is only available once doOutput is true, and this happens only
                    // for a non-null body.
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
            // The finally block below does not cover the write stage, so a failed write
            // disconnects here.
            connection.disconnect()
            throw exc.asApiException()
        }

        try {
            // The reply text is captured first so it can go into httpException when the status
            // falls outside 200..299.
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
                // A missing or unparseable expiry header counts as invalid instead of escaping as
                // a parse error. For issuedAt 5000, the header must decode to exactly 91400
                // seconds.
                val validExpiry = runCatching {
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == issuedAt + 86_400
                }.getOrDefault(false)
                // A 200 reply fails here, because only 201 is accepted. With a null issue time the
                // whole check is skipped.
                if (!validCreated || !validExpiry) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch",
                    )
                }
            }
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(PlayerGroupsPayload.serializer()), responseBody)
            } catch (exc: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = exc,
                )
            }
            // Both ok=false and a null data field become a Client failure that carries the
            // envelope's code and request id.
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
            throw exc.asApiException()
        } finally {
            // Runs after success and after failure alike, so the connection is always released
            // once reading begins.
            connection.disconnect()
        }
    }
