/*
 * Sends one JSON request over HttpURLConnection and returns the EmptyPayload carried in the
 * reply's ApiEnvelope. send first builds and configures the connection from the constructor
 * values, then writes the optional body and reads the response text. It rejects any status outside
 * 2xx and, when startIssuedAt is set, checks the idempotency response headers. Only then does it
 * decode and unwrap the envelope, and any exception along the way goes through api.asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal class AddGameToNightSendJson(
    private val api: RalveVelApi,
    private val path: String,
    private val baseUrl: String,
    private val body: String?,
    private val startIssuedAt: Long?,
    private val method: String,
    private val headers: Map<String, String>,
    private val replayable: Boolean,
) {
    fun send(): EmptyPayload {
        val connection = try {
            (api.makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                api.applyTimeouts(this)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", api.languageTag())
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                // For non-replayable requests redirects are not followed, and a body is streamed
                // with a fixed length. toByteArray encodes as UTF-8, so the length matches what
                // the writer sends: "é" counts 2 bytes, not 1.
                if (!replayable) {
                    instanceFollowRedirects = false
                    body?.let { payload ->
                        setFixedLengthStreamingMode(payload.toByteArray().size)
                    }
                }
                // doOutput is set only when there is a body, so body-less requests never open an
                // output stream.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (error: Exception) {
            throw api.asApiException(error)
        }

        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
            }
            // The text is read before the status check so that httpException can include it.
            val text = api.readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) throw api.httpException(status, text)
            if (startIssuedAt != null) {
                // A start request must confirm the start-v1 contract with a key expiring one day after issue.
                val contractAccepted = status == HttpURLConnection.HTTP_CREATED &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
                // The expiry header must parse as an ISO-8601 instant exactly one day after issue:
                // startIssuedAt 1000 needs 87400. A missing or unparsable header gives null, which
                // never matches, so the check fails.
                val contractHonoured = contractAccepted && runCatching {
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At"))
                }.map { it.epochSecond }.getOrNull() == startIssuedAt + 86_400L
                if (!contractHonoured) {
                    throw RalveVelApiException(
                        message = api.localizedText(R.string.start_draft_blocked),
                        errorCode = "start_contract_mismatch",
                    )
                }
            }
            // Undecodable JSON becomes an InvalidResponse failure that keeps the parse error as
            // its cause.
            val payload = try {
                api.json.decodeFromString(
                    ApiEnvelope.serializer(EmptyPayload.serializer()),
                    text,
                )
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = api.localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error,
                )
            }
            // A well-formed envelope with ok false or null data is a Client failure. It uses the
            // server's error text if present and the localized fallback otherwise.
            if (!payload.ok || payload.data == null) {
                throw RalveVelApiException(
                    message = payload.error ?: api.localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = payload.code,
                    userMessage = api.localizedFailure(ApiFailureKind.Client, payload.code),
                    requestId = payload.meta?.requestId,
                )
            }
            return payload.data
        } catch (error: Exception) {
            // This also catches the RalveVelApiExceptions thrown above in this block and passes
            // them through asApiException.
            throw api.asApiException(error)
        } finally {
            connection.disconnect()
        }
    }
}
