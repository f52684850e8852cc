/*
 * Sends one JSON HTTP request on the IO dispatcher and returns the EmptyPayload from the response
 * envelope. It follows the same sequence as sendCreateTeamJson, and only the payload serializer
 * differs. The connection is set up, the optional body written, the response read and the status
 * checked. When a start issue time is given, the idempotency headers are verified before the
 * envelope is decoded and checked for ok and data. Failures surface as RalveVelApiException or
 * pass through asApiException, and the connection is always disconnected.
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

internal suspend fun RalveVelApi.sendDeleteAccountJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAtSeconds: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): EmptyPayload = withContext(Dispatchers.IO) {
    // Errors while opening or configuring the connection are converted in this separate try,
    // before the main try and its finally exist.
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).also { connection ->
            connection.requestMethod = method
            connection.applyTimeouts()
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", languageTag())
            for ((name, value) in headers) {
                connection.setRequestProperty(name, value)
            }
            // Without replay, redirects are not followed and the body is sent with a fixed
            // streaming length. That length is the UTF-8 byte size, which must equal what the
            // writer later emits or the write fails.
            if (!replayable) {
                connection.instanceFollowRedirects = false
                if (body != null) {
                    connection.setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
                }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw error.asApiException()
    }
    try {
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        }
        val text = connection.readResponse()
        val responseCode = connection.responseCode
        // Non-2xx responses stop here with the response text, so the header and envelope checks
        // only ever see success codes.
        if (responseCode !in 200..299) {
            throw httpException(responseCode, text)
        }
        // The check requires exactly 201 plus all three idempotency headers. For example, an issue
        // time of 5000 requires an expiry instant at epoch second 91400. An absent expiry header
        // fails parsing inside runCatching and counts as a mismatch.
        if (startIssuedAtSeconds != null) {
            // The idempotency key must expire exactly one day after the start was issued.
            val contractMatches =
                responseCode == 201 &&
                    connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                    connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                    runCatching {
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond ==
                            startIssuedAtSeconds + 86_400L
                    }.getOrDefault(false)
            if (!contractMatches) {
                throw RalveVelApiException(
                    message = localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }
        // A decoding failure becomes InvalidResponse with the original error attached.
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), text)
        } catch (error: Exception) {
            throw RalveVelApiException(
                message = localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = error,
            )
        }
        // A null data field fails here even when ok is true, so the returned envelope.data is
        // non-null.
        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                requestId = envelope.meta?.requestId,
            )
        }
        envelope.data
    } catch (error: Exception) {
        throw error.asApiException()
    } finally {
        // The disconnect sits in finally, so it also runs when any of the checks above throws.
        connection.disconnect()
    }
}
