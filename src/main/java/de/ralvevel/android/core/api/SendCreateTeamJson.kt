/*
 * Sends one JSON HTTP request on the IO dispatcher and returns the TeamsPayload carried in the
 * response envelope. The steps run in a fixed order: configure the connection, write the body,
 * read the response, check the status, optionally check the start idempotency headers, then decode
 * the envelope. Each stage that fails ends in an exception: the checks here build a
 * RalveVelApiException, and the outer catch routes everything through asApiException. The
 * connection is disconnected once the request finishes, on success or failure.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.TeamsPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendCreateTeamJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAtSeconds: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): TeamsPayload = withContext(Dispatchers.IO) {
    // Setup runs in its own try so that errors raised before the connection is usable are also
    // converted through asApiException.
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).also { connection ->
            connection.requestMethod = method
            connection.applyTimeouts()
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", languageTag())
            for ((name, value) in headers) {
                connection.setRequestProperty(name, value)
            }
            // A request that must not be replayed does not follow redirects. It streams its body
            // with a fixed length, which only works if the byte count matches what is written
            // later. The length counts UTF-8 bytes rather than characters: "ä" is one character
            // but two bytes.
            if (!replayable) {
                connection.instanceFollowRedirects = false
                if (body != null) {
                    connection.setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
                }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw error.asApiException()
    }
    try {
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        }
        val text = connection.readResponse()
        val responseCode = connection.responseCode
        // Any non-2xx status is raised with the raw response text before any header check or
        // decoding runs.
        if (responseCode !in 200..299) {
            throw httpException(responseCode, text)
        }
        // A null startIssuedAtSeconds skips the whole check. Otherwise all of these must hold:
        // status 201, contract header "start-v1", a replayed header of exactly "true" or "false",
        // and a matching expiry. An issue time of 1000 needs an expiry at epoch second 87400. A
        // missing or unparsable expiry header makes the runCatching yield false.
        if (startIssuedAtSeconds != null) {
            // The idempotency key must expire exactly one day after the start was issued.
            val contractMatches =
                responseCode == 201 &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                    runCatching {
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                            startIssuedAtSeconds + 86_400L
                    }.getOrDefault(false)
            if (!contractMatches) {
                throw RalveVelApiException(
                    message = localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }
        // Text that does not fit the envelope shape is reported as InvalidResponse, keeping the
        // parse error as the cause.
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(TeamsPayload.serializer()), text)
        } catch (error: Exception) {
            throw RalveVelApiException(
                message = localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error,
            )
        }
        // A well-formed envelope that reports ok=false or carries no data counts as a Client
        // failure. The server's error text, code and request id are copied into the exception.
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
    } catch (error: Exception) {
        throw error.asApiException()
    } finally {
        connection.disconnect()
    }
}
