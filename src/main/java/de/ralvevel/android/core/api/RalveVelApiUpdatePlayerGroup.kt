/*
 * Sends one JSON request for a player group update over HttpURLConnection and returns the decoded
 * PlayerGroupsPayload. The connection is set up first, then the optional body is written, the
 * response is read and the status checked. When startIssuedAt is given, the idempotency headers
 * are also checked. The body is then unwrapped from an ApiEnvelope, and any failure along the way
 * leaves through asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.PlayerGroupsPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

/**
 * When replayable is false, the request is streamed at a fixed length and redirects are not
 * followed. A non-null startIssuedAt turns on the start-contract header check.
 */
internal suspend fun RalveVelApi.sendUpdatePlayerGroupJson(
        path: String,
        baseUrl: String,
        body: String?,
        startIssuedAt: Long?,
        method: String,
        headers: Map<String, String>,
        replayable: Boolean = true
    ): PlayerGroupsPayload {
        try {
            val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                applyTimeouts(this)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", languageTag())
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                if (!replayable) {
                    instanceFollowRedirects = false
                    // The length is the UTF-8 byte count, not the character count, so a body "ü"
                    // declares 2 bytes. This must be set inside apply, before the output stream is
                    // opened.
                    body?.toByteArray(Charsets.UTF_8)?.let { setFixedLengthStreamingMode(it.size) }
                }
                body?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                // use closes the writer, which ends the body before readResponse runs.
                body?.let { OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(it) } }
                val raw = readResponse(connection)
                val status = connection.responseCode
                if (status !in 200..299) throw httpException(status, raw)
                if (startIssuedAt != null) {
                    // The start contract requires the idempotency key to expire one day after it was issued.
                    val expiresAt = connection.getHeaderField("Idempotency-Key-Expires-At")
                    // All four checks must hold. The status must be exactly 201, so a 200 fails.
                    // Idempotency-Replayed must be literally "true" or "false", and a missing
                    // header fails. For startIssuedAt 1000 the expiry must parse to epoch second
                    // 87400. A null or unparsable value makes runCatching yield false.
                    val composedContract = status == 201 &&
                        connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                        listOf("true", "false").contains(connection.getHeaderField("Idempotency-Replayed")) &&
                        runCatching { Instant.parse(expiresAt).epochSecond == startIssuedAt + 86_400L }.getOrDefault(false)
                    if (!composedContract) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
                }
                // A decode failure becomes InvalidResponse, with the parser error kept as its
                // cause.
                val envelope = try {
                    json.decodeFromString(ApiEnvelope.serializer(PlayerGroupsPayload.serializer()), raw)
                } catch (error: Exception) {
                    throw RalveVelApiException(
                        localizedText(R.string.api_invalid_response),
                        kind = ApiFailureKind.InvalidResponse,
                        cause = error
                    )
                }
                val data = envelope.data
                // ok false, or ok with no data, is a Client failure; its message falls back to a
                // localized text when envelope.error is null.
                if (!envelope.ok || data == null) {
                    throw RalveVelApiException(
                        envelope.error ?: localizedText(R.string.api_unexpected_response),
                        kind = ApiFailureKind.Client,
                        errorCode = envelope.code,
                        userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                        requestId = envelope.meta?.requestId
                    )
                }
                return data
            } finally {
                // finally disconnects on the return path and on every throw above.
                connection.disconnect()
            }
        } catch (error: Exception) {
            // Every exception, including those thrown deliberately above, passes through
            // asApiException before leaving.
            throw asApiException(error)
        }
    }
