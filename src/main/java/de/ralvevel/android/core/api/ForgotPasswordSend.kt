/*
 * Sends one HTTP request on the IO dispatcher and returns the decoded EmptyPayload, or throws. The
 * steps run in a fixed order: configure the connection, write the optional JSON body, read the
 * response, check the status, check the start contract when startIssuedAt is given, then decode
 * the envelope. Failures in setup and in the send block both pass through asApiException, and the
 * connection is always disconnected once it exists.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendForgotPassword(path: String, baseUrl: String, body: String?, startIssuedAt: Long?, method: String, headers: Map<String, String>, replayable: Boolean): EmptyPayload = withContext(Dispatchers.IO) {
    // Setup has its own try because no connection exists yet to disconnect if opening or
    // configuring fails.
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // Non-replayable requests do not follow redirects and stream the body with a fixed length.
            if (!replayable) {
                instanceFollowRedirects = false
                // The fixed length must be the UTF-8 byte count, not the character count; for
                // example, "ä" is one character but two bytes.
                body?.let { setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
            }
            if (body != null) {
                // Output is enabled only when there is a body, so requests without a body never
                // open the output stream.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
    try {
        if (body != null) {
            // use closes the writer, which flushes the whole body before the response is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        }
        val responseBody = connection.readResponse()
        val status = connection.responseCode
        // Any status outside 200..299 fails here with the body already read, including a 3xx that
        // a non-replayable request did not follow.
        if (status !in 200..299) throw httpException(status, responseBody)
        startIssuedAt?.let { issuedAt ->
            // A start request is only accepted with the start-v1 idempotency contract and a key
            // that expires one day after issuance.
            val contractHonoured = status == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                runCatching {
                    // For example, issuedAt 1700000000 requires an expiry of epoch second
                    // 1700086400. A missing or malformed header makes parse throw, and runCatching
                    // turns that into false.
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == issuedAt + 86400L
                }.getOrDefault(false)
            if (!contractHonoured) {
                throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
            }
        }
        val envelope = try {
            // A body that does not parse as an envelope is reported as InvalidResponse, keeping
            // the parse error as the cause.
            json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), responseBody)
        } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), kind = ApiFailureKind.InvalidResponse, cause = error)
        }
        // An envelope with ok true but null data still fails, since the function must return a
        // non-null payload.
        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
            )
        }
        // The try's last expression becomes the value of withContext, so this payload is what the
        // caller receives.
        envelope.data
    } catch (error: Exception) {
        throw asApiException(error)
    } finally {
        // Runs on success and on every failure after setup.
        connection.disconnect()
    }
}
