/*
 * Performs one JSON request on the IO dispatcher and returns the decoded TwoFactorSetupPayload.
 * Setup of the connection comes first, followed by writing the optional body and reading the raw
 * response. The HTTP status, the start idempotency headers when startIssuedAt is given, and the
 * envelope's ok flag are then checked in turn. Any exception from setup or from the later steps is
 * rethrown through asApiException, and disconnect runs in every case.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.TwoFactorSetupPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.sendSetupTwoFactor(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): TwoFactorSetupPayload = withContext(Dispatchers.IO) {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // The map is applied after the default Accept headers, so it can replace them.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (!replayable) {
                instanceFollowRedirects = false
                // The fixed-length mode takes the UTF-8 byte count of the body, which differs from
                // its character count for non-ASCII text, and redirects stay off when the request
                // is not replayable.
                body?.let { setFixedLengthStreamingMode(it.toByteArray(Charsets.UTF_8).size) }
            }
            if (body != null) {
                doOutput = true
                // Setting this after the map means a caller-supplied Content-Type is replaced.
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (error: Exception) {
        throw asApiException(error)
    }
    try {
        if (body != null) OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
        val raw = readResponse(connection)
        // The status is read after readResponse, so an error status still passes the raw body to
        // httpException.
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, raw)
        // A start request must be answered under the start-v1 idempotency contract, with a key expiring one day after issue.
        if (
            startIssuedAt != null &&
            (
                status != 201 ||
                    connection.getHeaderField("Idempotency-Contract") != "start-v1" ||
                    connection.getHeaderField("Idempotency-Replayed") !in listOf("true", "false") ||
                    !runCatching {
                        // The expiry must equal issue time plus 86_400 seconds; issued at 500
                        // means the header must parse to epoch second 86_900. A null or malformed
                        // header throws inside runCatching and yields false.
                        Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400L
                    }.getOrDefault(false)
                )
        ) throw RalveVelApiException(localizedText(R.string.start_draft_blocked), errorCode = "start_contract_mismatch")
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(TwoFactorSetupPayload.serializer()), raw)
        } catch (error: Exception) {
            throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = error)
        }
        // This also rejects ok true with null data, using the server's error text when present.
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
        throw asApiException(error)
    } finally {
        // Disconnect always runs, including after a thrown exception.
        connection.disconnect()
    }
}
