/*
 * Performs a JSON request against the API on the IO dispatcher and returns the data field of the
 * ApiEnvelope, decoded as T. The steps run in a fixed order: configure the connection, write the
 * body, read the reply, check the status, optionally check the start-contract headers, decode,
 * then unwrap. Any failure ends in an exception, and the connection is disconnected in finally.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

/**
 * Being inline with a reified T lets the envelope serializer for the caller's result type be
 * looked up from the json serializers module.
 */
internal suspend inline fun <reified T> RalveVelApi.request(path: String, baseUrl: String, body: String?, startIssuedAt: Long?, method: String, headers: Map<String, String>, replayable: Boolean): T = withContext(Dispatchers.IO) {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // Without replay, redirects are not followed and a known-length body is streamed
            // unbuffered, so HttpURLConnection cannot resend it.
            if (!replayable) {
                instanceFollowRedirects = false
                if (body != null) {
                    setFixedLengthStreamingMode(body.toByteArray().size)
                }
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
        body?.let { connection.outputStream.writer().use { writer -> writer.write(it) } }

        val text = readResponse(connection)
        if (connection.responseCode !in 200..299) {
            throw httpException(connection.responseCode, text)
        }

        if (startIssuedAt != null) {
            // A started draft must come back as 201 with the start-v1 idempotency contract and a key expiring one day after issue.
            val contractHeaderValid = connection.responseCode == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1"
            val statusHeaderValid = connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
            val expiryHeaderValid = runCatching {
                Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400
            }.getOrDefault(false)
            // Any single failed check blocks the result even though the status was 2xx; a 200 with
            // valid headers still fails because the contract requires 201.
            if (!contractHeaderValid || !statusHeaderValid || !expiryHeaderValid) {
                throw RalveVelApiException(
                    localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }

        val envelope = try {
            // A decoding failure, including a body that does not match T, becomes an
            // InvalidResponse error that carries the parse exception.
            json.decodeFromString(ApiEnvelope.serializer(json.serializersModule.serializer<T>()), text)
        } catch (exception: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                ApiFailureKind.InvalidResponse,
                cause = exception,
            )
        }

        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                envelope.error ?: localizedText(R.string.api_unexpected_response),
                ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
            )
        }

        // Data was checked for null above, so the result is returned as T.
        envelope.data
    } catch (exception: Exception) {
        throw asApiException(exception)
    } finally {
        // This runs on success and on failure alike, releasing the connection once the reply is
        // handled.
        connection.disconnect()
    }
}
