/*
 * Sends one JSON request on the IO dispatcher and returns the decoded GamesPayload. The connection
 * is configured first. Then the optional body is written, the raw response is read, and the
 * status, the start-contract headers and the envelope are checked in that order, with each failed
 * check throwing. Failures during setup and every later failure pass through asApiException. The
 * connection is disconnected whatever the outcome.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.GamesPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendSetGameStatus(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): GamesPayload = withContext(Dispatchers.IO) {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers are applied after Accept and Accept-Language, so a map entry with
            // either name replaces the default value.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // For non-replayable requests, redirects are not followed and the body is streamed
                // with a fixed length counted in UTF-8 bytes rather than characters, so "é" counts
                // as 2.
                body?.let { setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
            }
            if (body != null) {
                doOutput = true
                // This is set after the caller headers, so it overrides any Content-Type supplied
                // in the map.
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
    try {
        if (body != null) OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
        val raw = readResponse(connection)
        // The status is checked only after the body has been read into raw, so httpException
        // receives the response text along with the code.
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, raw)
        // A start request must be answered under the start-v1 idempotency contract, with a key expiring one day after issue.
        if (
            startIssuedAt != null &&
            (
                status != 201 ||
                    connection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                    connection.getHeaderField("Idempotency-Replayed") !in listOf("true", "false") ||
                    !runCatching {
                        // For example, a startIssuedAt of 1_000_000 requires a header that parses
                        // to epoch second 1_086_400. A missing or unparsable header makes parse
                        // throw, runCatching turns that into false, and the request is rejected.
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400L
                    }.getOrDefault(false)
                )
        ) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(GamesPayload.serializer()), raw)
        } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = error)
        }
        // An envelope that decodes but has ok false, or ok true with no data, is reported as a
        // Client failure carrying the server code and request id.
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
        throw asApiException(error)
    } finally {
        // Runs on success and on every failure after the connection was opened.
        connection.disconnect()
    }
}
