/*
 * Performs one JSON call over HttpURLConnection and returns the AdminPayload inside the reply's
 * ApiEnvelope. send configures the connection from the constructor values and sends the optional
 * body. It then reads the response and validates it in order: the status range, the idempotency
 * headers (only when startIssuedAt is non-null), and finally envelope decoding and the ok/data
 * check. The connection is disconnected in finally once it has been opened.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.AdminPayload
import de.ralvevel.android.core.model.ApiEnvelope
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

internal class AdminUserActionSendJson(
    private val api: RalveVelApi,
    private val path: String,
    private val baseUrl: String,
    private val body: String?,
    private val startIssuedAt: Long?,
    private val method: String,
    private val headers: Map<String, String>,
    private val replayable: Boolean,
) {
    fun send(): AdminPayload {
        val connection = try {
            (api.makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                api.applyTimeouts(this)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", api.languageTag())
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
                // Non-replayable calls disable automatic redirects and use fixed-length streaming.
                // The length comes from the UTF-8 bytes of the body, e.g. "ü" counts 2 bytes,
                // matching the UTF-8 writer below.
                if (!replayable) {
                    instanceFollowRedirects = false
                    body?.let { payloadText ->
                        setFixedLengthStreamingMode(payloadText.toByteArray().size)
                    }
                }
                // Content-Type and doOutput are applied only with a body; GET-style calls without
                // one send neither.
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
            // The body is read before the status check so that a failing status can report the
            // server's text.
            val text = api.readResponse(connection)
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) throw api.httpException(statusCode, text)

            if (startIssuedAt != null) {
                // A start request must confirm the start-v1 contract with a key expiring one day after issue.
                val contractAccepted = statusCode == HttpURLConnection.HTTP_CREATED &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
                // Honoured only if the expiry header parses to exactly startIssuedAt plus 86,400
                // seconds: issue 5000 requires expiry 91400. A null or malformed header makes
                // runCatching yield null, so the check fails.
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

            // A parse failure is reported as InvalidResponse, with the original error as its
            // cause.
            val payload = try {
                api.json.decodeFromString(
                    ApiEnvelope.serializer(AdminPayload.serializer()),
                    text,
                )
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = api.localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error,
                )
            }

            // An envelope with ok false or no data raises a Client failure carrying the server
            // code and request id.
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
            // The exceptions thrown above inside this try are also caught here and routed through
            // asApiException.
            throw api.asApiException(error)
        } finally {
            connection.disconnect()
        }
    }
}
