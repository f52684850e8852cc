/*
 * Sends one JSON request over HttpURLConnection and returns the FriendsPayload from the response.
 * It writes an optional UTF-8 body, reads the response, and throws on a non-2xx status. When
 * startIssuedAt is given, it also checks the idempotency headers. It then decodes an ApiEnvelope
 * and returns its data. Any exception raised along the way is passed through asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.FriendsPayload

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

import kotlin.text.Charsets

internal fun RalveVelApi.unlinkFriendSendJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): FriendsPayload = try {
    val connection = (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        applyTimeouts(this)
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Accept-Language", languageTag())
        headers.forEach { (name, value) -> setRequestProperty(name, value) }
        // A non-replayable request does not follow redirects and streams a fixed-length body. The
        // length is the UTF-8 byte count, not the character count: "é" counts as 2.
        if (!replayable) {
            instanceFollowRedirects = false
            if (body != null) setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
        }
        if (body != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
    }
    try {
        body?.let {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(it) }
        }
        val rawText = readResponse(connection)
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, rawText)
        if (startIssuedAt != null) {
            // A start request must confirm the idempotency contract with a key expiring one day after issue.
            val contract = status == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
            // A missing or unparsable expiry header makes Instant.parse throw, and runCatching
            // turns that into a mismatch. For startIssuedAt 1_700_000_000 the header must parse to
            // epoch second 1_700_086_400. Fractional seconds are dropped before the comparison.
            val matches = contract &&
                runCatching {
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                        startIssuedAt + 86_400
                }.getOrDefault(false)
            if (!matches) {
                throw RalveVelApiException(
                    localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }
        // Malformed JSON becomes an InvalidResponse failure, and the parser error is kept as the
        // cause.
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(FriendsPayload.serializer()), rawText)
        } catch (exception: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = exception,
            )
        }
        // An envelope with ok false or null data becomes a Client failure. The server's error
        // text, code and request id are preferred over local fallbacks.
        envelope.takeIf { it.ok && it.data != null }
            ?.data
            ?: throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                requestId = envelope.meta?.requestId,
            )
    } finally {
        // The connection is disconnected even when writing, reading or validation throws.
        connection.disconnect()
    }
} catch (exception: Exception) {
    // This also receives the RalveVelApiException instances thrown above, so every failure leaves
    // through asApiException.
    throw asApiException(exception)
}
