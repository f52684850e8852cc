/*
 * Sends one request on the IO dispatcher through HttpURLConnection and turns a successful JSON
 * response into an EmailVerificationPayload, throwing RalveVelApiException otherwise. Setup runs
 * in its own try, then the body is written, the response read, the status checked, optional
 * start-contract headers verified and the ApiEnvelope decoded. The connection is disconnected in
 * the finally block whatever the outcome.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmailVerificationPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Throws(RalveVelApiException::class)
@Suppress("TooGenericExceptionCaught")
internal suspend fun RalveVelApi.sendEmailVerificationJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long? = null,
    method: String = "POST",
    headers: Map<String, String> = emptyMap(),
    replayable: Boolean = true
): EmailVerificationPayload = withContext(Dispatchers.IO) {
    // Setup has its own try because connection is not yet assigned here, so the later finally
    // block could not disconnect it.
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            // For non-replayable requests, redirects are off and fixed-length streaming is used,
            // so the body is sent once rather than buffered for a resend.
            if (!replayable) {
                instanceFollowRedirects = false
                // toByteArray() encodes as UTF-8, the same encoding the writer uses, so the
                // declared length matches the bytes written.
                body?.toByteArray()?.size?.let(::setFixedLengthStreamingMode)
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (caught: Exception) {
        throw caught.asApiException()
    }
    try {
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        }
        val text = connection.readResponse()
        val status = connection.responseCode
        // Non-2xx statuses fail here, before the start-contract check and decoding.
        if (status !in 200..299) throw httpException(status, text)
        // Start requests must confirm the idempotency contract and a key expiry of issue time + 24h.
        if (
            startIssuedAt != null &&
            (
                status != 201 ||
                    connection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                    connection.getHeaderField("Idempotency-Replayed") !in setOf("true", "false") ||
                    runCatching {
                        // A missing header makes Instant.parse throw, and runCatching turns that
                        // into null, which never equals the expected value; with startIssuedAt
                        // 1000 the header must parse to 1000 + 86400 = 87400.
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond
                    }.getOrNull() != startIssuedAt + 24L * 60L * 60L
                )
        ) {
            throw RalveVelApiException(
                localizedText(R.string.start_draft_blocked),
                errorCode = "start_contract_mismatch"
            )
        }
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(EmailVerificationPayload.serializer()), text)
        } catch (caught: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                ApiFailureKind.InvalidResponse,
                cause = caught
            )
        }
        // An envelope that is not ok, or that has no data, becomes a Client failure carrying the
        // server's code and request id.
        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                envelope.error ?: localizedText(R.string.api_unexpected_response),
                ApiFailureKind.Client,
                errorCode = envelope.code,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                requestId = envelope.meta?.requestId
            )
        }
        return@withContext envelope.data
    } catch (caught: Exception) {
        // Every failure from writing, reading and the checks above, including the
        // RalveVelApiException thrown here, passes through asApiException.
        throw caught.asApiException()
    } finally {
        connection.disconnect()
    }
}
