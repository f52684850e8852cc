/*
 * Performs the same request cycle as sendLogout, this time for registration. It builds the
 * connection, applies headers and the replay policy, writes the optional UTF-8 body, and reads the
 * reply. It then checks the status, optionally checks the start idempotency headers, and decodes
 * an ApiEnvelope with an EmptyPayload. Every failure path throws an exception that goes through
 * asApiException, and the finally block always disconnects the connection.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets

internal fun RalveVelApi.sendRegister(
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
        // setRequestProperty replaces earlier values, so these caller headers can override the
        // Accept defaults set just before.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (!replayable) {
            connection.instanceFollowRedirects = false
            // The fixed length is the UTF-8 byte count of body, the same encoding the writer at
            // 121 uses, so the declared and written sizes agree.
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
            val responseString = readResponse(connection)
            val status = connection.responseCode
            // Any status outside 200–299 fails here before any JSON is parsed.
            if (status !in 200..299) throw httpException(status, responseString)
            // Start requests must come back with the matching idempotency contract headers.
            if (startIssuedAt != null) {
                // A 2xx status other than 201 still fails this check. When startIssuedAt is 5000,
                // the expiry header must parse to epoch second 91400.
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
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), responseString)
            } catch (error: Exception) {
                throw RalveVelApiException(
                    message = localizedText(R.string.api_invalid_response),
                    kind = ApiFailureKind.InvalidResponse,
                    cause = error
                )
            }
            // An ok envelope with null data is treated the same as an error envelope, and the
            // server code and request id are carried into the exception.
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
            // This runs after the return at 159 as well as on any throw inside the inner try.
            connection.disconnect()
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
}
