/*
 * Performs one JSON HTTP exchange on the IO dispatcher and returns the PlayerGroupsPayload from
 * the response envelope. Any failure surfaces as a RalveVelApiException. The connection is built
 * and configured first. The exchange then runs in order: write the body if present, read the text,
 * check for a 2xx status, apply the start-contract header check when startIssuedAt is non-null,
 * and decode. Setup errors and exchange errors are each passed through asApiException. The finally
 * block disconnects only a connection that was actually created.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.PlayerGroupsPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendRenamePlayerGroupForMe(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): PlayerGroupsPayload = withContext(Dispatchers.IO) {
    // A failure in this block leaves nothing to disconnect, so it is wrapped and rethrown before
    // the try/finally below.
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).also { connection ->
            connection.requestMethod = method
            applyTimeouts(connection)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", languageTag())
            // Caller-supplied headers come last, so they override the Accept defaults when names
            // collide.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // A non-replayable request must not be followed or re-sent on redirect.
            if (!replayable) {
                connection.instanceFollowRedirects = false
                // The declared length must equal the UTF-8 bytes written below, not the character
                // count; a mismatch would make the write fail.
                body?.let { connection.setFixedLengthStreamingMode(it.toByteArray().size) }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
    try {
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        // Reading comes before the status check so that error statuses still hand their body text
        // to httpException.
        val text = readResponse(connection)
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, text)
        // Start requests require the server to confirm the idempotency contract and a key expiring one day after issue.
        if (startIssuedAt != null && !(
                status == 201 &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                    runCatching {
                        // Example: startIssuedAt 5000 accepts only an expiry header that parses to
                        // 91400. Any parse failure counts as false through getOrDefault.
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400L
                    }.getOrDefault(false)
                )
        ) {
            throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
        }

        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(PlayerGroupsPayload.serializer()), text)
        } catch (error: Exception) {
            throw RalveVelApiException(
                message = localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error,
            )
        }
        val data = envelope.data
        // A response with ok true but null data is still rejected, using envelope.code for both
        // errorCode and the localized user message.
        if (!envelope.ok || data == null) {
            throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
            )
        }
        return@withContext data
    } catch (error: Exception) {
        // Exceptions already built above also pass through here, so asApiException must handle
        // RalveVelApiException input.
        throw asApiException(error)
    } finally {
        connection.disconnect()
    }
}
