/*
 * Sends one JSON request on the IO dispatcher and returns the PlayerGroupsPayload from the
 * response envelope. The connection is built with fixed headers, caller headers and an optional
 * body. Then the body is written, the response read, its status checked, an optional start
 * contract verified and the envelope decoded. Each failure on that path becomes a
 * RalveVelApiException, and the outer catch passes all of them through asApiException.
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

@Suppress("LongParameterList")
internal suspend fun RalveVelApi.sendDeletePlayerGroupJson(
    path: String,
    baseUrl: String,
    jsonBody: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean
): PlayerGroupsPayload = withContext(Dispatchers.IO) {
    try {
        // Caller headers are set after Accept and Accept-Language, so a same-named entry in
        // headers replaces those values.
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            // For a non-replayable request, redirects are not followed and the body is streamed
            // with a declared length instead of being buffered.
            if (!replayable) {
                instanceFollowRedirects = false
                // The length counts UTF-8 bytes, not characters: a body of "ä" is one char but two
                // bytes, so 2 is declared.
                jsonBody?.let { setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
            }

            if (jsonBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            jsonBody?.let {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(it) }
            }

            // The body is read before the status check so that an error response's text can be
            // passed to httpException.
            val responseText = connection.readResponse()
            if (connection.responseCode !in 200..299) {
                throw httpException(connection.responseCode, responseText)
            }
            // A start request must confirm the idempotency contract and expire one day after it was issued.
            if (startIssuedAt != null && (
                    connection.responseCode != 201 ||
                        connection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                        connection.getHeaderField("Idempotency-Replayed") !in setOf("true", "false") ||
                        runCatching {
                            // With startIssuedAt 1_000, only an expiry header that parses to epoch
                            // second 87_400 passes; a missing or malformed header makes parse
                            // throw, and getOrDefault(true) turns that into a mismatch.
                            Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond !=
                                startIssuedAt + 86_400
                        }.getOrDefault(true)
                    )
            ) {
                throw RalveVelApiException(
                    message = localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch"
                )
            }

            val envelope = try {
                json.decodeFromString(
                    ApiEnvelope.serializer(PlayerGroupsPayload.serializer()),
                    responseText
                )
            } catch (exception: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = exception
                )
            }

            // The payload is returned only when ok is true and data is not null; otherwise the
            // envelope's error text, or a localized fallback, becomes a Client failure carrying
            // the server code and request id.
            envelope.data?.takeIf { envelope.ok } ?: throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code)
            )
        } finally {
            // Disconnect runs after success and after any throw inside the inner try.
            connection.disconnect()
        }
    } catch (exception: Exception) {
        // Exceptions are rethrown through asApiException, including the RalveVelApiExceptions from
        // above.
        throw exception.asApiException()
    }
}
