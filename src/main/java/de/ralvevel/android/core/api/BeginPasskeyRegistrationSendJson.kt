/*
 * Issues a single JSON request over HttpURLConnection and returns the data unwrapped from the
 * server's ApiEnvelope. Setup comes first, then the body is written and the response read,
 * followed by checks in a fixed order: HTTP status, the optional start-request idempotency
 * headers, envelope decoding, then the envelope's own ok flag and data. Every failure surfaces as
 * a RalveVelApiException, and the connection is released on each path once it exists.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.serialization.KSerializer

internal inline fun <reified T : Any> RalveVelApi.sendJson(
    path: String,
    serializer: KSerializer<ApiEnvelope<T>>,
    baseUrl: String,
    body: String? = null,
    startIssuedAt: Long? = null,
    method: String = "POST",
    headers: Map<String, String> = emptyMap(),
    replayable: Boolean = false,
): T {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers are set after Accept and Accept-Language and so replace them, while
            // Content-Type is set further down and overrides any caller value.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // The declared length is a byte count. Kotlin's toByteArray defaults to UTF-8, the
                // same charset the writer uses, so a body of "é" declares 2 rather than 1.
                body?.let { setFixedLengthStreamingMode(it.toByteArray().size) }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (exception: Exception) {
        throw asApiException(exception)
    }
    try {
    if (body != null) {
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
    }
    val response = readResponse(connection)
    val code = connection.responseCode
    if (code !in 200..299) throw httpException(code, response)
    if (startIssuedAt != null) {
        // A start request must confirm the idempotency contract with a key expiring one day after issue.
        val expires = connection.getHeaderField("Idempotency-Key-Expires-At")
            .let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }
        // With startIssuedAt 1_000 the expiry header must parse to epoch second 87_400. A missing
        // or malformed header becomes null inside runCatching and fails the check, as does any 2xx
        // status other than 201.
        val valid = code == 201 &&
            connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
            connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
            expires == startIssuedAt + 86_400L
        if (!valid) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
    }
    val envelope = try {
        json.decodeFromString(serializer, response)
    } catch (exception: Exception) {
        throw RalveVelApiException(
            localizedText(R.string.api_invalid_response),
            ApiFailureKind.InvalidResponse,
            cause = exception,
        )
    }
    if (!envelope.ok || envelope.data == null) {
        throw RalveVelApiException(
            envelope.error ?: localizedText(R.string.api_unexpected_response),
            ApiFailureKind.Client,
            errorCode = envelope.code,
            requestId = envelope.meta?.requestId,
            userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
        )
    }
    return envelope.data
    } catch (exception: Exception) {
        throw asApiException(exception)
    } finally {
        // This runs after success and after any thrown exception alike.
        connection.disconnect()
    }
}
