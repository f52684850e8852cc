/*
 * Sends one JSON request for a game custom name and returns the GamesPayload carried in the
 * response envelope. It builds the connection and writes any body as UTF-8. It then reads the
 * response text before checking the status. Only when startIssuedAt is set does it check the start
 * idempotency headers before decoding. Setup errors and later errors pass through asApiException,
 * and the finally block disconnects in both outcomes.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.GamesPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.serialization.serializer

// Custom name write request; the response is decoded as a GamesPayload envelope.

internal suspend inline fun RalveVelApi.setGameCustomNameRequest(path: String, baseUrl: String, body: String? = null, startIssuedAt: Long? = null, method: String = "POST", headers: Map<String, String?> = emptyMap(), replayable: Boolean = true): GamesPayload? {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // Non-replayable calls switch off redirects and stream exactly the body's UTF-8
                // byte length, so "éé" declares 4 bytes.
                body?.let { setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) { throw asApiException(error) }
    try {
        if (body != null) OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        val text = readResponse(connection)
        val status = connection.responseCode
        // Any status outside 200 to 299, for example 304, ends here with the response text passed
        // to httpException.
        if (status !in 200..299) throw httpException(status, text)
        // Start requests must confirm the idempotency contract and a key expiry exactly one day after issue.
        if (startIssuedAt != null) {
            val expiresAt = connection.getHeaderField("Idempotency-Key-Expires-At")
            val exactExpiry = runCatching { Instant.parse(expiresAt).epochSecond == startIssuedAt + 86_400L }.getOrDefault(false)
            // Only 201 is accepted, not any 2xx, and the replayed header must be the literal
            // "true" or "false"; an absent header is null and fails the check.
            val acceptedContract = status == 201 && connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") && exactExpiry
            if (!acceptedContract) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
        }
        val envelope = try { json.decodeFromString(ApiEnvelope.serializer(json.serializersModule.serializer<GamesPayload>()), text) } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = error)
        }
        // An envelope that decodes but has ok false or no data is a Client failure, using the
        // server error text when present and the server code for the user message.
        if (!envelope.ok || envelope.data == null) throw RalveVelApiException(envelope.error ?: localizedText(R.string.api_unexpected_response), ApiFailureKind.Client, errorCode = envelope.code, userMessage = localizedFailure(ApiFailureKind.Client, envelope.code), requestId = envelope.meta?.requestId)
        return envelope.data
    } catch (error: Exception) {
        throw asApiException(error)
    } finally { connection.disconnect() }
}
