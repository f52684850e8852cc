/*
 * Performs one JSON call on the API dispatcher and yields the PlayerPayload from the reply
 * envelope, or throws. The request gets default and caller headers and an optional UTF-8 body. The
 * reply must have a 2xx status, satisfy the start idempotency headers when startIssuedAt is given,
 * and decode with ok set and data present. Failures after opening are mapped by asApiException,
 * and disconnect runs afterwards regardless of outcome.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.PlayerPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendEnsureCurrentUserPlayerJson(path: String, baseUrl: String, body: String?, startIssuedAt: Long?, method: String, headers: Map<String, String>, replayable: Boolean): PlayerPayload = withContext(dispatcher) {
    val connection = try {
        makeUrl(path, baseUrl).openConnection() as HttpURLConnection
    } catch (error: Exception) {
        throw error.asApiException()
    }

    try {
        connection.requestMethod = method
        connection.applyTimeouts()
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", languageTag())
        // Caller headers come last, so they override any default with the same name.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (!replayable) {
            connection.instanceFollowRedirects = false
            // Non-replayable requests keep redirects off and send in fixed-length mode, which does
            // not buffer the body for a resend. The size is given in UTF-8 bytes, not characters.
            body?.let { connection.setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        val text = readResponse(connection)
        // responseCode is read after readResponse, whose text goes into httpException for non-2xx
        // replies.
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, text)
        // A start request must be answered with the start idempotency contract and a key expiring one day after issue.
        if (startIssuedAt != null && !(
            status == 201 &&
            connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
            connection.getHeaderField("Idempotency-Replayed") in setOf("true", "false") &&
            (connection.getHeaderField("Idempotency-Key-Expires-At")?.let { runCatching { Instant.parse(it).epochSecond == startIssuedAt + 86_400 }.getOrDefault(false) } == true)
            )
        ) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
        // When startIssuedAt is 500, only an expiry header parsing to epoch second 86900 passes
        // the check above.
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(PlayerPayload.serializer()), text)
        } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), kind = ApiFailureKind.InvalidResponse, cause = error)
        }
        val data = envelope.data
        // The request id from meta, if present, is attached to the exception along with the server
        // code.
        if (!envelope.ok || data == null) {
            throw RalveVelApiException(envelope.error ?: localizedText(R.string.api_unexpected_response), kind = ApiFailureKind.Client, errorCode = envelope.code, userMessage = localizedFailure(ApiFailureKind.Client, envelope.code), requestId = envelope.meta?.requestId)
        }
        return@withContext data
    } catch (error: Exception) {
        // This also wraps the exceptions thrown earlier in this block.
        throw error.asApiException()
    } finally {
        connection.disconnect()
    }
}
