/*
 * Sends one moderation report as JSON over HttpURLConnection on the IO dispatcher and returns the
 * decoded ModerationPayload. reportUser merges an "action" of "report" into the serialized
 * ModerationReportRequest and passes it to reportUserSendJson. That function configures the
 * connection, writes the body, reads the reply and checks the status. It then optionally checks
 * the start-contract headers and unwraps the ApiEnvelope. Each failure ends as an exception, and
 * the opened connection is disconnected in finally.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.model.ModerationReportRequest
import java.net.HttpURLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal suspend fun RalveVelApi.reportUserSendJson(path: String, baseUrl: String, body: String?, startIssuedAt: Long?, method: String, headers: Map<String, String>, replayable: Boolean) = withContext(Dispatchers.IO) {
    val connection = try {
        (makeUrl(path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts(this)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // Non-replayable requests do not follow redirects and stream a known-length body
            // unbuffered, so the connection cannot resend it on its own.
            if (!replayable) {
                instanceFollowRedirects = false
                if (body != null) {
                    // The length counts UTF-8 bytes, matching the writer's default charset below;
                    // a body of "é" declares 2 bytes, not 1.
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
        // The body is written and closed before the response is read, the order HttpURLConnection
        // needs for a request with output.
        body?.let { connection.outputStream.writer().use { writer -> writer.write(it) } }

        val text = readResponse(connection)
        // The reply text is read first so that an error status can carry it into httpException.
        if (connection.responseCode !in 200..299) {
            throw httpException(connection.responseCode, text)
        }

        if (startIssuedAt != null) {
            // A started draft must come back as 201 with the start-v1 idempotency contract and a key expiring one day after issue.
            val contractHeaderValid = connection.responseCode == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1"
            // A missing header reads as null, which is not in the list, so it fails this check.
            val statusHeaderValid = connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false")
            // A missing or malformed timestamp makes parse throw and counts as invalid; with
            // startIssuedAt 1000 the header must parse to epoch second 87400.
            val expiryHeaderValid = runCatching {
                Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400
            }.getOrDefault(false)
            if (!contractHeaderValid || !statusHeaderValid || !expiryHeaderValid) {
                throw RalveVelApiException(
                    localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }

        // A reply that is not a valid envelope becomes an InvalidResponse failure that keeps the
        // parse error as its cause.
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(ModerationPayload.serializer()), text)
        } catch (exception: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                ApiFailureKind.InvalidResponse,
                cause = exception,
            )
        }

        // A 2xx reply whose envelope is not ok or has no data is reported as a client failure,
        // using the server's error text and code when present.
        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                envelope.error ?: localizedText(R.string.api_unexpected_response),
                ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
            )
        }

        return@withContext envelope.data
    } catch (exception: Exception) {
        throw asApiException(exception)
    } finally {
        connection.disconnect()
    }
}

/**
 * A null startIssuedAt skips the start-contract checks. Being replayable keeps redirects and
 * buffered sending. The report goes to the moderation endpoint of the configured server.
 */
internal suspend fun RalveVelApi.reportUser(baseUrl: String, request: ModerationReportRequest): ModerationPayload =
    reportUserSendJson(
        "api/v1/moderation.php",
        baseUrl,
        JsonObject(mapOf("action" to JsonPrimitive("report")) + json.encodeToJsonElement(ModerationReportRequest.serializer(), request).jsonObject).toString(),
        null,
        "POST",
        emptyMap(),
        true,
    )
