/*
 * Sends one JSON HTTP request and turns the reply into a ModerationPayload or an exception. The
 * connection is configured, the optional body is written, and the reply is read and its status
 * checked. When startIssuedAt is given, the start-request headers are then verified before the
 * ApiEnvelope is decoded. The connection is disconnected in every case, and the outer catch sends
 * every exception through asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.ModerationPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

/**
 * When replayable is false, redirect following is turned off and the streamed length is fixed. A
 * non-null startIssuedAt marks a start request that must pass the header checks.
 */
internal fun RalveVelApi.sendModerationPayload(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean
): ModerationPayload {
    try {
        val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers are applied after Accept and Accept-Language, so they can replace
            // them, but before Content-Type, which a request with a body always sets last.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // The length is counted in UTF-8 bytes, not characters: a body of "ä" is one
                // character but two bytes.
                if (body != null) setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
            }
            val responseBody = readResponse(connection)
            if (connection.responseCode !in 200..299) throw httpException(connection.responseCode, responseBody)
            // Start requests must confirm the idempotency contract with a key expiring 24h after issue.
            if (startIssuedAt != null) {
                val start201 = connection.responseCode == 201
                val replayHeader = connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
                val issued = connection.getHeaderField("Idempotency-Contract") == "start-v1"
                // A missing or unparsable header makes Instant.parse throw, so runCatching yields
                // null and the check fails. With startIssuedAt 1000, the header must parse to
                // epoch second 87400.
                val expires = runCatching { Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond }.getOrNull() == startIssuedAt + 86_400L
                if (!start201 || !replayHeader || !issued || !expires) {
                    throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
                }
            }
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(ModerationPayload.serializer()), responseBody)
            } catch (cause: Exception) {
                throw RalveVelApiException(localizedText(R.string.api_invalid_response), kind = ApiFailureKind.InvalidResponse, cause = cause)
            }
            // An envelope with ok true but null data is also treated as a Client failure.
            return envelope.data.takeIf { envelope.ok && it != null }
                ?: throw RalveVelApiException(
                    envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                    requestId = envelope.meta?.requestId
                )
        } finally {
            connection.disconnect()
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
}
