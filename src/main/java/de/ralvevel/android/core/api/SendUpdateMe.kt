/*
 * Sends one JSON request and returns the UserPayload from a successful response envelope. The
 * steps run in a fixed order: set up the connection, write the body, read the response, check the
 * status, optionally check the start headers, then decode. Any exception goes through
 * asApiException. Once the connection exists, it is disconnected on every path.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.UserPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal fun RalveVelApi.sendUpdateMe(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): UserPayload {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // A non-replayable request does not follow redirects and streams its body with a fixed
            // length. That length counts UTF-8 bytes rather than characters, so "é" adds 2, not 1.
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
        // The body is written only when one exists, which matches doOutput. The use block closes
        // the stream before the response is read.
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
            // Only an exact 201 passes, so a 200 that cleared the range check still fails whenever
            // startIssuedAt is given.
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
            json.decodeFromString<ApiEnvelope<UserPayload>>(responseBody)
        } catch (error: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error,
            )
        }

        val payload = envelope.data
        // An envelope with ok false or null data becomes a Client failure that carries the
        // server's error text, code and request id when they are present.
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
