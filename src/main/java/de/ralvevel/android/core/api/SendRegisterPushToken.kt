/*
 * Sends one JSON request on the IO dispatcher and returns its decoded EmptyPayload, or throws a
 * RalveVelApiException. The steps run in a fixed order: configure the connection, write the
 * optional body, read the response, check the status, then verify the idempotency headers only
 * when startIssuedAt is given, and finally decode the envelope. Errors from setup and from the
 * exchange both pass through asApiException. Once setup succeeds, the connection is disconnected
 * on every path.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendRegisterPushToken(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): EmptyPayload = withContext(Dispatchers.IO) {
    // Setup errors are wrapped here on their own because no connection exists yet for the finally
    // block to disconnect.
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).also { connection ->
            connection.requestMethod = method
            applyTimeouts(connection)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", languageTag())
            // Caller headers are applied after the defaults, so a header with the same name
            // replaces Accept or Accept-Language.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // A non-replayable request must not be followed or re-sent on redirect.
            if (!replayable) {
                connection.instanceFollowRedirects = false
                // The length is counted in UTF-8 bytes to match the writer below; "ü" counts as 2,
                // not 1.
                body?.let { connection.setFixedLengthStreamingMode(it.toByteArray().size) }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
    try {
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }

        // The body is read before the status check so that httpException receives the server's
        // text.
        val text = readResponse(connection)
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, text)
        // Start requests require the server to confirm the idempotency contract and a key expiring one day after issue.
        if (startIssuedAt != null && !(
                status == 201 &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                    runCatching {
                        // If startIssuedAt is 1000, the header must parse to epoch second 87400. A
                        // missing or malformed header makes parse throw, runCatching yields false,
                        // and the request is blocked.
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400L
                    }.getOrDefault(false)
                )
        ) {
            throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
        }

        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), text)
        } catch (error: Exception) {
            throw RalveVelApiException(
                message = localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error,
            )
        }
        val data = envelope.data
        // An envelope that reports ok but carries no data is also treated as a client failure.
        if (!envelope.ok || data == null) {
            throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
            )
        }
        return@withContext data
    } catch (error: Exception) {
        // This also catches the RalveVelApiException values thrown above, so asApiException
        // receives errors that are already mapped.
        throw asApiException(error)
    } finally {
        connection.disconnect()
    }
}
