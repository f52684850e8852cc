/*
 * Performs an HTTP JSON call for a player group action, taking the same steps in the same order as
 * the plain update call. It configures the connection, writes an optional UTF-8 body, and rejects
 * non-2xx statuses. When a start issue time is given, it checks the idempotency response headers.
 * It then decodes an ApiEnvelope of PlayerGroupsPayload, and every error is funnelled through
 * asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.PlayerGroupsPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

/**
 * headers are applied after Accept and Accept-Language, so a caller-supplied entry with the same
 * name replaces those defaults.
 */
internal suspend fun RalveVelApi.sendUpdatePlayerGroupActionJson(
        path: String,
        baseUrl: String,
        body: String?,
        startIssuedAt: Long?,
        method: String,
        headers: Map<String, String>,
        replayable: Boolean = true,
    ): PlayerGroupsPayload {
        try {
            val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                applyTimeouts(this)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", languageTag())
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                // A non-replayable call declares its exact body size and turns off redirect
                // following. A body-less call sets no fixed length here.
                if (!replayable) {
                    instanceFollowRedirects = false
                    body?.toByteArray(Charsets.UTF_8)?.let { setFixedLengthStreamingMode(it.size) }
                }
                body?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                // Writing the body is what sends the request; with no body, readResponse alone
                // triggers the exchange.
                body?.let { OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(it) } }
                val raw = readResponse(connection)
                val status = connection.responseCode
                // httpException receives the raw body text read just before, so server error
                // details can reach it.
                if (status !in 200..299) throw httpException(status, raw)
                if (startIssuedAt != null) {
                    // The start contract requires the idempotency key to expire one day after it was issued.
                    val expiresAt = connection.getHeaderField("Idempotency-Key-Expires-At")
                    // Example: startIssuedAt 5000 requires an expiry header whose epoch second is
                    // 91400. A 201 with contract "start-v1" and a present Replayed flag still
                    // fails if the expiry is off by even one second.
                    val composedContract = status == 201 &&
                        connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                        listOf("true", "false").contains(connection.getHeaderField("Idempotency-Replayed")) &&
                        runCatching { Instant.parse(expiresAt).epochSecond == startIssuedAt + 86_400L }.getOrDefault(false)
                    // This mismatch carries its own errorCode, so it can be told apart from HTTP
                    // and envelope failures.
                    if (!composedContract) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
                }
                val envelope = try {
                    // The same payload serializer as the update call, so both calls return the
                    // same shape.
                    json.decodeFromString(ApiEnvelope.serializer(PlayerGroupsPayload.serializer()), raw)
                } catch (error: Exception) {
                    throw RalveVelApiException(
                        localizedText(R.string.api_invalid_response),
                        kind = ApiFailureKind.InvalidResponse,
                        cause = error
                    )
                }
                val data = envelope.data
                // envelope.code becomes both errorCode and the key for the localized user message.
                // The requestId comes from meta when present.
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
                // The connection is released whether data is returned or an exception escapes.
                connection.disconnect()
            }
        } catch (error: Exception) {
            // Network, contract and decoding errors all leave through this single conversion.
            throw asApiException(error)
        }
    }
