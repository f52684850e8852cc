/*
 * Performs one JSON call over HttpURLConnection and returns the PasskeyOptionsPayload taken from
 * the response envelope. The request is built first (method, timeouts, default and caller headers,
 * optional UTF-8 body). The response is then checked in order: the HTTP status, the start
 * idempotency contract when startIssuedAtSeconds is non-null, JSON decoding, and finally the
 * envelope's ok flag and data. All exceptions are routed through asApiException, and the finally
 * block always disconnects.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.PasskeyOptionsPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets

internal suspend fun RalveVelApi.sendBeginPasskeyAuthenticationJson(
        path: String,
        apiBaseUrl: String,
        body: String?,
        startIssuedAtSeconds: Long?,
        method: String,
        headers: Map<String, String>,
        replayable: Boolean,
    ): PasskeyOptionsPayload {
        // This try is separate from the main one because no connection exists yet to release in
        // finally.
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
            // setRequestProperty replaces earlier values, so a caller's Accept or Accept-Language
            // wins. Content-Type is written afterwards whenever body is non-null.
            headers.forEach { (header, value) ->
                connection.setRequestProperty(header, value)
            }
            // Non-replayable requests turn off automatic redirects and stream the body with a
            // known length. For example, a body of "{\"a\":\"ü\"}" is 9 characters but 10 bytes.
            if (!replayable) {
                connection.instanceFollowRedirects = false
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
            // The response text is captured before the status is checked, so it is available to
            // httpException on failure.
            val raw = readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) {
                throw httpException(status, raw)
            }
            // A start request must be answered with the start-v1 idempotency contract and a key
            // that expires exactly one day after the request was issued.
            if (startIssuedAtSeconds != null) {
                // The contract check needs status 201 exactly, a start-v1 contract header, and a
                // replay header of "true" or "false". A missing replay header gives null, which
                // fails the check.
                val contractMatches =
                    status == 201 &&
                        connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                        connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
                // The expiry must equal the issue time plus 86400 seconds. For example, an issue
                // time of 5000 requires 91400. A null or unparsable header yields false instead of
                // throwing.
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
                    json.decodeFromString(ApiEnvelope.serializer(PasskeyOptionsPayload.serializer()), raw)
                } catch (exception: Exception) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.api_invalid_response),
                        kind = ApiFailureKind.InvalidResponse,
                        cause = exception,
                    )
                }
            val data = envelope.data
            // Both ok false and a missing data field lead here. The server's error text is used
            // when present; otherwise the localized fallback is used.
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
