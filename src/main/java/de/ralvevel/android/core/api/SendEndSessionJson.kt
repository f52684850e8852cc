/*
 * Sends one JSON request on the API dispatcher and returns the decoded EmptyPayload, or throws.
 * After the connection opens, it sets headers, writes an optional UTF-8 body and reads the reply.
 * The reply must have a 2xx status, pass the start idempotency header check when startIssuedAt is
 * set, and decode as an ApiEnvelope. Errors after opening pass through asApiException, and the
 * connection is disconnected in every case.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendEndSessionJson(path: String, baseUrl: String, body: String?, startIssuedAt: Long?, method: String, headers: Map<String, String>, replayable: Boolean): EmptyPayload = withContext(dispatcher) {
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
        // These are set after the defaults, so a caller header with the same name replaces Accept
        // or Accept-Language.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (!replayable) {
            connection.instanceFollowRedirects = false
            // Fixed-length mode streams the body without buffering it, so the body cannot be
            // resent. The length counts UTF-8 bytes, so a body of "ü" declares 2.
            body?.let { connection.setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        // The reply is read before the status check so that httpException receives the reply text.
        val text = readResponse(connection)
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
        // For start requests, an absent or unparsable expiry header fails the check above. With
        // startIssuedAt 1000, the header must parse to epoch second 87400.
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), text)
        } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), kind = ApiFailureKind.InvalidResponse, cause = error)
        }
        val data = envelope.data
        // A false ok or a null data both fail as Client, and the server's error text is used in
        // preference to the generic message.
        if (!envelope.ok || data == null) {
            throw RalveVelApiException(envelope.error ?: localizedText(R.string.api_unexpected_response), kind = ApiFailureKind.Client, errorCode = envelope.code, userMessage = localizedFailure(ApiFailureKind.Client, envelope.code), requestId = envelope.meta?.requestId)
        }
        return@withContext data
    } catch (error: Exception) {
        // The exceptions thrown above in this block also land here.
        throw error.asApiException()
    } finally {
        connection.disconnect()
    }
}
