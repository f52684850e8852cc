/*
 * Sends one JSON HTTP request for any reified result type and returns the data field of the
 * decoded envelope. The connection is configured first. Then the optional body is written, the
 * response read and the status checked. When startIssuedAt is given, the start idempotency headers
 * are verified before the envelope is decoded. Every failure passes through asApiException, and
 * the connection is disconnected whether the call returns or throws.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.serialization.serializer

internal suspend inline fun <reified T> RalveVelApi.request(path: String, baseUrl: String, body: String? = null, startIssuedAt: Long? = null, method: String = "POST", headers: Map<String, String?> = emptyMap(), replayable: Boolean = true): T? {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers are set after Accept and Accept-Language, so they replace those on a
            // name clash, while the later Content-Type overrides any caller value.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // The declared length is the UTF-8 byte count, not the character count: a body "ü"
                // gives 2. In fixed-length streaming the body is not buffered, so it cannot be
                // resent automatically.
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
        if (status !in 200..299) throw httpException(status, text)
        // Start requests must confirm the idempotency contract and a key expiry exactly one day after issue.
        if (startIssuedAt != null) {
            val expiresAt = connection.getHeaderField("Idempotency-Key-Expires-At")
            // A missing or malformed header makes Instant.parse throw, which counts as false; with
            // startIssuedAt 1000 the header must parse to epoch second 87400.
            val exactExpiry = runCatching { Instant.parse(expiresAt).epochSecond == startIssuedAt + 86_400L }.getOrDefault(false)
            val acceptedContract = status == 201 && connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") && exactExpiry
            if (!acceptedContract) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
        }
        val envelope = try { json.decodeFromString(ApiEnvelope.serializer(json.serializersModule.serializer<T>()), text) } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = error)
        }
        if (!envelope.ok || envelope.data == null) throw RalveVelApiException(envelope.error ?: localizedText(R.string.api_unexpected_response), ApiFailureKind.Client, errorCode = envelope.code, userMessage = localizedFailure(ApiFailureKind.Client, envelope.code), requestId = envelope.meta?.requestId)
        return envelope.data
    } catch (error: Exception) {
        throw asApiException(error)
    } finally { connection.disconnect() }
}
