/*
 * Sends one JSON request for the passkey-authentication finish step and returns the LoginPayload
 * from the server's ApiEnvelope. The connection is configured first and the body is written. The
 * response is then checked in order: HTTP status, optional start-request headers, envelope
 * decoding, then the envelope's ok flag and data. Any exception is rethrown through
 * asApiException, and the finally block always disconnects.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.LoginPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal fun RalveVelApi.finishPasskeyAuthenticationSendJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean
): LoginPayload {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers come after Accept and Accept-Language, so setRequestProperty lets
            // them replace those values; Content-Type is set later and overrides any caller value
            // whenever a body exists.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // Fixed-length streaming needs the exact byte count: "ü" is one char but two UTF-8
                // bytes, so the length comes from the encoded array, matching what the writer
                // sends.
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
            // Only a literal "true" or "false" is required; either value passes.
            val replayed = connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
            val expiry = connection.getHeaderField("Idempotency-Key-Expires-At")?.let {
                runCatching { Instant.parse(it).epochSecond }.getOrNull()
            }
            // With issuedAt 1000 the expiry header must parse to 87400; a missing or unparseable
            // header yields null and fails.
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
        // A body that is not an envelope of LoginPayload becomes an InvalidResponse failure
        // carrying its cause.
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(LoginPayload.serializer()), response)
        } catch (error: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error
            )
        }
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
