/*
 * Sends a login request on the IO dispatcher and returns the decoded LoginPayload, or throws. It
 * configures the connection, writes the optional UTF-8 JSON body, reads the response, and rejects
 * any non-2xx status. When startIssuedAt is non-null, it also requires the start-v1 idempotency
 * headers before it decodes the ApiEnvelope. Every error after the connection opens is routed
 * through asApiException, and finally always disconnects.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.LoginPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendLogin(path: String, baseUrl: String, body: String?, startIssuedAt: Long?, method: String, headers: Map<String, String>, replayable: Boolean): LoginPayload = withContext(Dispatchers.IO) {
    // Errors while opening or configuring are converted here, before the try/finally that owns the
    // connection.
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // Non-replayable requests do not follow redirects and stream the body with a fixed length.
            if (!replayable) {
                instanceFollowRedirects = false
                // Fixed-length streaming needs the encoded byte size; a body of "€" counts as
                // three bytes.
                body?.let { setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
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
        if (body != null) {
            // Closing the writer via use flushes the body so the server sees the complete request.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        }
        val responseBody = connection.readResponse()
        val status = connection.responseCode
        // Non-2xx responses, including unfollowed redirects of non-replayable requests, become an
        // httpException built from the read body.
        if (status !in 200..299) throw httpException(status, responseBody)
        startIssuedAt?.let { issuedAt ->
            // A start request is only accepted with the start-v1 idempotency contract and a key
            // that expires one day after issuance.
            val contractHonoured = status == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                runCatching {
                    // The expiry must equal issuance plus 86400 seconds exactly; for example,
                    // issuedAt 0 requires 1970-01-01T00:00:00Z plus one day. A null or unparsable
                    // header yields false.
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == issuedAt + 86400L
                }.getOrDefault(false)
            if (!contractHonoured) {
                throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
            }
        }
        val envelope = try {
            // Malformed JSON is reported as InvalidResponse rather than as a client error.
            json.decodeFromString(ApiEnvelope.serializer(LoginPayload.serializer()), responseBody)
        } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), kind = ApiFailureKind.InvalidResponse, cause = error)
        }
        // Both ok false and ok true with null data become a Client failure carrying the server's
        // code and request id.
        if (!envelope.ok || envelope.data == null) throw RalveVelApiException(envelope.error ?: localizedText(R.string.api_unexpected_response), kind = ApiFailureKind.Client, errorCode = envelope.code, requestId = envelope.meta?.requestId, userMessage = localizedFailure(ApiFailureKind.Client, envelope.code))
        envelope.data
    } catch (error: Exception) {
        throw asApiException(error)
    } finally {
        // The connection is released whether the login succeeds or throws.
        connection.disconnect()
    }
}
