/*
 * Sends one JSON request for the password-change flow on the IO dispatcher and turns the reply
 * into an EmptyPayload or an exception. After the connection is set up and the optional body is
 * written, three checks run in order: HTTP status, then the start-request idempotency headers when
 * startIssuedAt is given, then the envelope's ok flag and data. The connection is disconnected on
 * every exit, and every exception is passed through asApiException before it leaves.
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

internal suspend fun RalveVelApi.sendChangePasswordJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): EmptyPayload = withContext(Dispatchers.IO) {
    try {
        val url = makeUrl(path, baseUrl)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            applyTimeouts(connection)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", languageTag())
            // Caller headers are set after Accept and Accept-Language, so an entry with either
            // name replaces the default value.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // For a request that is not replayable, redirects are not followed and the body length
            // is fixed in advance; this has to happen before outputStream is opened below.
            if (!replayable) {
                connection.instanceFollowRedirects = false
                // The length is counted in UTF-8 bytes, not characters: a body of {"p":"é"} has 9
                // characters but 10 bytes.
                body?.let { connection.setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
            }
            body?.let {
                connection.doOutput = true
                // This is set after the caller headers, so it overrides any Content-Type they
                // carry.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(it) }
            }

            val responseBody = readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) {
                throw httpException(status, responseBody)
            }
            // A start request must come back with the expected idempotency contract and a key that expires one day after issue.
            if (startIssuedAt != null && (status != 201 ||
                connection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                connection.getHeaderField("Idempotency-Replayed") !in listOf("true", "false") ||
                !runCatching { Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400L }.getOrDefault(false))
            ) {
                // With startIssuedAt 1000, the expiry header must parse to epoch second 87400. A
                // missing or unparsable header makes runCatching yield false, so the request is
                // rejected.
                throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
            }
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), responseBody)
            } catch (cause: Exception) {
                // Unparsable JSON is reported as InvalidResponse, kept apart from a well-formed
                // reply that reports failure below.
                throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = cause)
            }
            if (!envelope.ok || envelope.data == null) {
                throw RalveVelApiException(
                    envelope.error ?: localizedText(R.string.api_unexpected_response),
                    kind = ApiFailureKind.Client,
                    errorCode = envelope.code,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
                    requestId = envelope.meta?.requestId,
                )
            }
            // data cannot be null here, because the check above throws in that case.
            return@withContext envelope.data
        } finally {
            connection.disconnect()
        }
    } catch (cause: Exception) {
        // Exceptions thrown above, including the RalveVelApiException ones, also reach this
        // handler before they leave the function.
        throw asApiException(cause)
    }
}
