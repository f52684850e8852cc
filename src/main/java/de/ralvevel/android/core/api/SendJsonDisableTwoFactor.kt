/*
 * Performs one JSON exchange on the IO dispatcher and yields the EmptyPayload from the server's
 * envelope. After the connection is set up, the optional body is written and the response is read.
 * Then the HTTP status, the start contract when startIssuedAt is given, and the decoded envelope
 * are verified in turn, and any mismatch raises a RalveVelApiException. Failures in setup or
 * exchange are mapped by asApiException, and the finally block always disconnects.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendJsonDisableTwoFactor(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String = "POST",
    headers: Map<String, String> = emptyMap(),
    replayable: Boolean = false,
): EmptyPayload = withContext(Dispatchers.IO) {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // Non-replayable requests neither follow redirects nor buffer the body. Fixed-length
            // streaming sends the body's UTF-8 byte count, which the OutputStreamWriter below then
            // fills exactly.
            if (!replayable) {
                instanceFollowRedirects = false
                if (body != null) setFixedLengthStreamingMode(body.toByteArray().size)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (exception: Exception) {
        throw asApiException(exception)
    }
    try {
        body?.let { payload ->
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }
        }
        val raw = readResponse(connection)
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, raw)
        // For example, startIssuedAt 5000 requires an expiry header equal to epoch second 91400. A
        // null or unparseable header throws inside runCatching, which yields false, and any other
        // status than 201 also fails the check.
        if (startIssuedAt != null) {
            // A start request must confirm the idempotency contract with a key expiring one day after issue.
            val contractHonoured = status == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                runCatching {
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                        startIssuedAt + 86_400
                }.getOrDefault(false)
            if (!contractHonoured) {
                throw RalveVelApiException(
                    errorCode = "start_contract_mismatch",
                    message = localizedText(R.string.start_draft_blocked),
                )
            }
        }
        // Text that cannot decode as an envelope of EmptyPayload becomes an InvalidResponse
        // failure wrapping the decoding exception.
        val decoded = try {
            json.decodeFromString(
                ApiEnvelope.serializer(EmptyPayload.serializer()),
                raw,
            )
        } catch (exception: Exception) {
            throw RalveVelApiException(
                kind = ApiFailureKind.InvalidResponse,
                message = localizedText(R.string.api_invalid_response),
                cause = exception,
            )
        }
        // Even an empty payload must be present. An envelope with ok false or null data fails as
        // Client, using the server's error text when it is given and keeping the server's code and
        // request id.
        if (!decoded.ok || decoded.data == null) {
            val message = decoded.error ?: localizedText(R.string.api_unexpected_response)
            throw RalveVelApiException(
                kind = ApiFailureKind.Client,
                message = message,
                errorCode = decoded.code,
                userMessage = localizedFailure(ApiFailureKind.Client, decoded.code),
                requestId = decoded.meta?.requestId,
            )
        }
        decoded.data
    } catch (exception: Exception) {
        // Every failure from writing, reading or checking, including the RalveVelApiException
        // instances thrown above, is mapped through asApiException.
        throw asApiException(exception)
    } finally {
        // Disconnecting in finally frees the connection whether the call returns or throws.
        connection.disconnect()
    }
}
