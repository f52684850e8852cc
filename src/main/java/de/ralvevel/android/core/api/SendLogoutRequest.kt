/*
 * Sends one JSON request over HttpURLConnection to the URL built from path and baseUrl, and turns
 * a successful reply into an EmptyPayload. Caller headers, the optional body and the replay policy
 * are set before anything is written, and then the body is sent and the response is read. Non-2xx
 * statuses, failed start-contract header checks, undecodable JSON and envelopes that are not ok
 * all throw, and every exception leaves through asApiException. The connection is disconnected
 * whether the call returns or throws.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets

internal fun RalveVelApi.sendLogout(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean
): EmptyPayload {
    try {
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection)
        connection.requestMethod = method
        applyTimeouts(connection)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", languageTag())
        // These run after Accept and Accept-Language, so a caller header with the same name
        // replaces those defaults.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // A non-replayable request does not follow redirects. With a body, it also streams that
        // body with a fixed length equal to its UTF-8 byte count, which matches what the writer at
        // 38 produces.
        if (!replayable) {
            connection.instanceFollowRedirects = false
            body?.let { connection.setFixedLengthStreamingMode(it.toByteArray().size) }
        }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            body?.let {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(it) }
            }
            // The body is read before the status is checked, so httpException can receive the
            // error response text.
            val responseString = readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) throw httpException(status, responseString)
            // Start requests must come back with the matching idempotency contract headers.
            if (startIssuedAt != null) {
                // All four conditions must hold. For example, with startIssuedAt = 1000 the
                // Idempotency-Key-Expires-At header must parse to epoch second 87400, one day
                // later. A missing or unparsable header yields false.
                val hasStrictStartHeaders = status == 201 &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in setOf("true", "false") &&
                    runCatching {
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86400L
                    }.getOrDefault(false)
                if (!hasStrictStartHeaders) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch"
                    )
                }
            }
            // Any decode failure is rethrown as InvalidResponse, with the parser error kept as the
            // cause.
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), responseString)
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error
                )
            }
            // The server's error text is preferred, and the localized fallback is used only when
            // it is null.
            if (!envelope.ok || envelope.data == null) {
                throw RalveVelApiException(
                    message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    requestId = envelope.meta?.requestId,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code)
                )
            }
            return envelope.data
        } finally {
            connection.disconnect()
        }
    } catch (error: Exception) {
        // Exceptions thrown above also pass through here.
        throw asApiException(error)
    }
}
