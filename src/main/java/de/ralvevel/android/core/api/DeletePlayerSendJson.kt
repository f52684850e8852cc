/*
 * Sends one JSON request on the IO dispatcher and returns the EmptyPayload of a successful
 * envelope. The steps match the player group sender: configure the connection, write any body,
 * read and status-check the response, verify the start contract when startIssuedAt is given, then
 * decode. Errors are raised as RalveVelApiException, and the outer catch routes them all through
 * asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun RalveVelApi.sendDeletePlayerJson(
    path: String,
    baseUrl: String,
    jsonBody: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean
): EmptyPayload = withContext(Dispatchers.IO) {
    try {
        val activeConnection = makeUrl(path, baseUrl).openConnection() as HttpURLConnection
        activeConnection.requestMethod = method
        activeConnection.applyTimeouts()
        activeConnection.setRequestProperty("Accept", "application/json")
        activeConnection.setRequestProperty("Accept-Language", languageTag())
        // Caller headers come after the defaults, so a caller entry named Accept or
        // Accept-Language overrides them.
        headers.forEach { (key, value) -> activeConnection.setRequestProperty(key, value) }
        // Without replay, redirects are not followed and the declared length is the UTF-8 byte
        // count, so "ä" counts as 2.
        if (!replayable) {
            activeConnection.instanceFollowRedirects = false
            jsonBody?.let {
                activeConnection.setFixedLengthStreamingMode(
                    it.toByteArray(Charsets.UTF_8).size
                )
            }
        }
        // Only a non-null body turns on output and the JSON Content-Type; a null body sends
        // headers alone.
        jsonBody?.let {
            activeConnection.doOutput = true
            activeConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            jsonBody?.let {
                OutputStreamWriter(activeConnection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(it)
                }
            }

            // Reading first keeps the response text available for httpException when the status
            // falls outside 200 to 299.
            val responseText = activeConnection.readResponse()
            if (activeConnection.responseCode !in 200..299) {
                throw httpException(activeConnection.responseCode, responseText)
            }
            // A start request must confirm the idempotency contract and expire one day after it was issued.
            if (startIssuedAt != null &&
                (
                    activeConnection.responseCode != 201 ||
                        activeConnection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                        activeConnection.getHeaderField("Idempotency-Replayed") !in setOf("true", "false") ||
                        runCatching {
                            // With startIssuedAt 1_000, the header must parse to epoch second
                            // 87_400; a 201 with a null or unparsable expiry header still fails,
                            // because the parse throws inside runCatching and getOrDefault(true)
                            // counts that as a mismatch.
                            Instant.parse(
                                activeConnection.getHeaderField("Idempotency-Key-Expires-At")
                            ).epochSecond != startIssuedAt + 86_400L
                        }.getOrDefault(true)
                    )
            ) {
                // This failure carries the fixed code start_contract_mismatch and leaves kind at
                // its default, unlike the decode and envelope failures below.
                throw RalveVelApiException(
                    message = localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch"
                )
            }

            val envelope = try {
                json.decodeFromString(
                    ApiEnvelope.serializer(EmptyPayload.serializer()),
                    responseText
                )
            } catch (exception: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = exception
                )
            }

            // Even with EmptyPayload, a response with ok true but no data object is treated as a
            // Client failure.
            envelope.data?.takeIf { envelope.ok } ?: throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code)
            )
        } finally {
            // Disconnect runs whether the body write, the checks and the decode succeed or throw.
            activeConnection.disconnect()
        }
    } catch (exception: Exception) {
        // Every failure here, including the RalveVelApiExceptions thrown above, goes through
        // asApiException.
        throw exception.asApiException()
    }
}
