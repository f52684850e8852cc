/*
 * Performs one JSON call whose successful envelope carries an EmptyPayload, so only success or
 * failure matters to the caller. The connection is configured first, and setup errors are rethrown
 * through asApiException. The body is then written and the response read and validated, with a
 * start-contract header check when startIssuedAt is given. The finally block disconnects the
 * connection on every outcome.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal fun RalveVelApi.sendUpdatePlayer(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): EmptyPayload {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // When the request is not replayable, redirects stay off and a body is sent in
            // fixed-length streaming mode. The length is the UTF-8 byte count, so "ü" counts as 2.
            if (!replayable) {
                instanceFollowRedirects = false
                if (body != null) {
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    setFixedLengthStreamingMode(bytes.size)
                }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }

    try {
        // The writer is closed before readResponse runs, so the whole body is sent first. Without
        // a body, nothing is written.
        body?.let {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(it)
            }
        }

        val responseBody = readResponse(connection)
        val status = connection.responseCode
        // A redirect such as 302, which is not followed for non-replayable requests, lands outside
        // this range and fails here.
        if (status !in 200..299) {
            throw httpException(status, responseBody)
        }
        if (startIssuedAt != null) {
            // The idempotency key must expire exactly one day (86400 s) after the start was issued.
            val expiresAtMatches = runCatching {
                Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At"))
                    .epochSecond == startIssuedAt + 86_400L
            }.getOrDefault(false)
            val replayed = connection.getHeaderField("Idempotency-Replayed")
            // All four conditions must hold: status exactly 201, contract "start-v1", replayed
            // header "true" or "false", and a matching expiry.
            val contractMatches = status == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                replayed in setOf("true", "false") &&
                expiresAtMatches
            if (!contractMatches) {
                throw RalveVelApiException(
                    localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }

        val envelope = try {
            json.decodeFromString<ApiEnvelope<EmptyPayload>>(responseBody)
        } catch (error: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error,
            )
        }

        val payload = envelope.data
        // Even on HTTP success, an envelope with ok false or no data is raised as a Client failure
        // carrying the server's message, code and request id.
        if (!envelope.ok || payload == null) {
            throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                requestId = envelope.meta?.requestId,
            )
        }
        return payload
    } catch (error: Exception) {
        throw asApiException(error)
    } finally {
        connection.disconnect()
    }
}
