/*
 * Performs one JSON request for a session over HttpURLConnection and returns the decoded session
 * detail payload. Connection setup comes first, then the optional body is written and the response
 * text read. The status range, the start idempotency headers (only when startIssuedAt is
 * non-null), envelope decoding, data presence and the ok flag are checked in that order.
 * Disconnect runs on every path, and all exceptions leave through api.asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.SessionDetailPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets

/**
 * Headers from the caller follow Accept and Accept-Language and so can replace them; Content-Type
 * comes afterwards and replaces a caller value when there is a body.
 */
@Suppress("NestedBlockDepth")
fun transferHostRequest(api: RalveVelApi, path: String, baseUrl: String, body: String?, startIssuedAt: Long?, method: String, headers: Map<String, String>, replayable: Boolean): SessionDetailPayload {
    try {
        val connection = (api.makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            api.applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", api.languageTag())
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // Fixed-length mode needs the encoded byte size, so multi-byte characters count
                // more than once, for example "ü" counts as 2.
                body?.let { payload -> setFixedLengthStreamingMode(payload.toByteArray(Charsets.UTF_8).size) }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.let { requestBody ->
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(requestBody) }
            }
            val text = api.readResponse(connection)
            val status = connection.responseCode
            // A status outside 200 to 299 throws before any header or envelope check.
            if (status !in 200..299) throw api.httpException(status, text)
            // A start request is only accepted with a matching idempotency contract and a key valid for one day.
            startIssuedAt?.let { issued ->
                val contractHonoured = status == 201 && connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                    runCatching { Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == issued + 86_400L }.getOrDefault(false)
                // For issued 5000 the expiry header must parse to epoch second 91400; runCatching
                // turns a missing or malformed expiry into false instead of an error.
                if (!contractHonoured) throw RalveVelApiException(api.localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
            }
            val envelope = try {
                api.json.decodeFromString<ApiEnvelope<SessionDetailPayload>>(text)
            } catch (error: Exception) {
                throw RalveVelApiException(api.localizedText(R.string.api_invalid_response), kind = ApiFailureKind.InvalidResponse, cause = error)
            }
            // Absent data fails before the ok test, so an envelope with ok false and no data is
            // reported from this branch with identical details.
            val payload = envelope.data
                ?: throw RalveVelApiException(envelope.error ?: api.localizedText(R.string.api_unexpected_response), kind = ApiFailureKind.Client, errorCode = envelope.code, userMessage = api.localizedFailure(ApiFailureKind.Client, envelope.code), requestId = envelope.meta?.requestId)
            if (!envelope.ok) throw RalveVelApiException(envelope.error ?: api.localizedText(R.string.api_unexpected_response), kind = ApiFailureKind.Client, errorCode = envelope.code, userMessage = api.localizedFailure(ApiFailureKind.Client, envelope.code), requestId = envelope.meta?.requestId)
            return payload
        } finally {
            connection.disconnect()
        }
    } catch (error: Exception) {
        // The finally block has already disconnected by the time any exception, including those
        // built above, is converted here.
        throw api.asApiException(error)
    }
}
