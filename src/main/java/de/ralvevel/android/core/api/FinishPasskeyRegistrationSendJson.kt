/*
 * Sends one JSON request for the passkey-registration finish step, where success only yields an
 * EmptyPayload. It builds the connection, then writes the body and reads the response. Checks run
 * in order: a 2xx status, start-request idempotency headers when startIssuedAt is given, envelope
 * decoding, then ok with non-null data. Exceptions leave through asApiException, and the
 * connection is disconnected on every path.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal fun RalveVelApi.finishPasskeyRegistrationSendJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean
): EmptyPayload {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // These run after the defaults, so a caller can replace Accept or Accept-Language; a
            // Content-Type passed here is overwritten below when a body is present.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // Non-replayable requests stop following redirects and stream exactly the UTF-8
                // byte length, so the declared length matches the bytes the writer emits.
                body?.let { text ->
                    setFixedLengthStreamingMode(text.toByteArray(Charsets.UTF_8).size)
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
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
        }
        val response = readResponse(connection)
        val statusCode = connection.responseCode
        if (statusCode !in 200..299) throw httpException(statusCode, response)
        // A start request must confirm the idempotency contract and a key expiry one day after issue.
        startIssuedAt?.let { issuedAt ->
            val expectedContract = statusCode == 201
            // Either literal value passes; only an absent or other header value fails.
            val replayed = connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
            val expiry = connection.getHeaderField("Idempotency-Key-Expires-At")?.let {
                runCatching { Instant.parse(it).epochSecond }.getOrNull()
            }
            // Besides the 201 status and the "start-v1" contract, the expiry must equal issue time
            // plus 86400 seconds, e.g. 5000 → 91400.
            if (!expectedContract ||
                connection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                !replayed ||
                expiry != issuedAt + 86_400
            ) {
                throw RalveVelApiException(
                    localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), response)
        } catch (error: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error
            )
        }
        // An envelope with ok true but null data fails as a Client error, using the server's error
        // text if present.
        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                requestId = envelope.meta?.requestId
            )
        }
        return envelope.data
    } catch (error: Exception) {
        throw asApiException(error)
    } finally {
        connection.disconnect()
    }
}
