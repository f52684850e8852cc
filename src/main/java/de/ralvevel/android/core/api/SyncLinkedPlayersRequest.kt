/*
 * Sends one JSON request and returns the PlayersPayload from the decoded ApiEnvelope, following
 * the same steps as startSessionRequest: configure, write the body, read and check the status,
 * optionally verify the start-binding headers, then decode and validate. The payload type is
 * fixed, so decoding uses the reified decodeFromString instead of a serializer argument. Failures
 * in both configuration and the exchange go through asApiException, and disconnect runs in
 * finally.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.PlayersPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.serialization.decodeFromString

internal fun RalveVelApi.syncLinkedPlayersRequest(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long? = null,
    method: String = "GET",
    headers: Map<String, String> = emptyMap(),
    replayable: Boolean = false,
): PlayersPayload {
    val connection = try {
        (path.makeUrl(baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // Without replayable, redirects are off and the declared length is the UTF-8 byte
            // count. For example, the body {"a":"é"} is 9 characters but 10 bytes.
            if (!replayable) {
                instanceFollowRedirects = false
                val bytes = body?.toByteArray(Charsets.UTF_8)
                if (bytes != null) setFixedLengthStreamingMode(bytes.size)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw error.asApiException()
    }

    return try {
        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { stream ->
                    stream.write(body)
                }
            }

            val rawBody = connection.readResponse()
            val status = connection.responseCode
            // Non-2xx responses fail here, so the header check and decoding only ever see 2xx
            // bodies.
            if (status !in 200..299) throw httpException(status, rawBody)
            // The binding check needs exactly 201, contract start-v1, a Replayed value of true or
            // false, and an expiry 86400 seconds after startIssuedAt. For example, startIssuedAt
            // 5000 requires epochSecond 91400. Missing headers come back as null and fail.
            if (startIssuedAt != null) {
                // The start response must confirm the idempotency contract and a key expiry one day after issue.
                val startBindingValid =
                    status == 201 &&
                        connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                        connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                        runCatching {
                            Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                                startIssuedAt + 86400L
                        }.getOrDefault(false)
                if (!startBindingValid) {
                    throw RalveVelApiException(
                        message = localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch",
                    )
                }
            }
            val envelope = try {
                json.decodeFromString<ApiEnvelope<PlayersPayload>>(rawBody)
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error,
                )
            }
            // Both ok false and absent data become a Client failure carrying the envelope code,
            // plus the request id when meta is present.
            if (!envelope.ok || envelope.data == null) {
                throw RalveVelApiException(
                    message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    userMessage = ApiFailureKind.Client.localizedFailure(envelope.code),
                    requestId = envelope.meta?.requestId,
                )
            }
            envelope.data
        } finally { connection.disconnect() }
    } catch (error: Exception) {
        // This also wraps the RalveVelApiException values thrown above, after the finally block
        // has disconnected.
        throw error.asApiException()
    }
}
