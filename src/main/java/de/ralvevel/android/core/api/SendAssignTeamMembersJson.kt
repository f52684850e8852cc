/*
 * Sends one JSON request over HttpURLConnection and returns the TeamsPayload inside the server's
 * envelope. The steps run in a fixed order: open the connection, set the method, timeouts and
 * headers, write the optional body, read the response, reject non-2xx statuses, check the
 * idempotency headers when startIssuedAtSeconds is given, then decode and unwrap the envelope.
 * Every failure goes through asApiException, and the connection is disconnected on every path.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.TeamsPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets

internal suspend fun RalveVelApi.sendAssignTeamMembersJson(
        path: String,
        apiBaseUrl: String,
        body: String?,
        startIssuedAtSeconds: Long?,
        method: String,
        headers: Map<String, String>,
        replayable: Boolean,
    ): TeamsPayload {
        // Opening the connection sits outside the main try, so a failure here is converted before
        // there is a connection to disconnect.
        val connection =
            try {
                makeUrl(path, apiBaseUrl).openConnection() as HttpURLConnection
            } catch (exception: Exception) {
                throw asApiException(exception)
            }
        return try {
            connection.requestMethod = method
            applyTimeouts(connection)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", languageTag())
            // Caller headers are set after Accept and Accept-Language and replace them if a name
            // matches. Content-Type is set later, so a caller cannot override it when a body is
            // sent.
            headers.forEach { (header, value) ->
                connection.setRequestProperty(header, value)
            }
            if (!replayable) {
                connection.instanceFollowRedirects = false
                // Fixed-length mode needs the byte count, not the character count. For example,
                // "é" is one character but two UTF-8 bytes.
                body?.let { text ->
                    connection.setFixedLengthStreamingMode(
                        text.toByteArray(Charsets.UTF_8).size,
                    )
                }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            // The body is read before the status check, so httpException also receives the error
            // text.
            val raw = readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) {
                throw httpException(status, raw)
            }
            // A start request must be answered with the start-v1 idempotency contract and a key
            // that expires exactly one day after the request was issued.
            if (startIssuedAtSeconds != null) {
                // Only status 201 passes here, so a 200 with correct headers still fails.
                val contractMatches =
                    status == 201 &&
                        connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                        connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
                val expiryMatches =
                    contractMatches &&
                        runCatching {
                            Instant.parse(
                                connection.getHeaderField("Idempotency-Key-Expires-At"),
                            ).epochSecond == startIssuedAtSeconds + 24 * 60 * 60
                        }.getOrDefault(false)
                if (!expiryMatches) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch",
                    )
                }
            }
            val envelope =
                try {
                    json.decodeFromString(ApiEnvelope.serializer(TeamsPayload.serializer()), raw)
                } catch (exception: Exception) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.api_invalid_response),
                        kind = ApiFailureKind.InvalidResponse,
                        cause = exception,
                    )
                }
            val data = envelope.data
            // A response with ok true but null data still fails. It is reported as a Client
            // failure with the server's code and request id.
            if (!envelope.ok || data == null) {
                throw RalveVelApiException(
                    message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    requestId = envelope.meta?.requestId,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                )
            }
            data
        } catch (exception: Exception) {
            throw asApiException(exception)
        } finally {
            connection.disconnect()
        }
    }
