/*
 * Creates a game night with one JSON request and returns the decoded payload, running the blocking
 * HttpURLConnection calls on the IO dispatcher. The connection is configured, the optional body
 * written, the response read and its status checked, the start idempotency headers verified when
 * startIssuedAt is set, and the envelope decoded last. Once the connection exists it is
 * disconnected on every path.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.GameNightCreatePayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JSON-Sende-Pfad fuer das Anlegen eines Spieleabends: setzt die Header,
 * schreibt den optionalen Body, prueft Status und ggf. den
 * Start-Idempotency-Vertrag und dekodiert den Envelope.
 */
@Suppress("LongParameterList")
internal suspend fun RalveVelApi.sendCreateGameNightJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): GameNightCreatePayload = withContext(Dispatchers.IO) {
    // Setup failures such as a bad URL are converted here, before any connection exists for the
    // finally block to disconnect.
    val connection = try {
        (path.makeUrl(baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            // Caller headers follow the defaults, so a same-named entry replaces Accept or
            // Accept-Language.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }

            if (!replayable) {
                // Nicht wiederholbare Requests folgen keinen Redirects und
                // senden den Body mit fester Laenge.
                instanceFollowRedirects = false
                if (body != null) {
                    // The length counts UTF-8 bytes, not characters: "ä" counts 2, matching
                    // exactly what the writer sends.
                    setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
                }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (exception: Exception) {
        throw exception.asApiException()
    }
    try {
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }
        // Reading first lets httpException get the server's error text for a non-2xx status.
        val rawBody = connection.readResponse()
        val status = connection.responseCode

        if (status !in 200..299) {
            throw httpException(status, rawBody)
        }

        // Start-POST: Vertrag "start-v1", Replay-Header und Ablauf des
        // Idempotency-Keys (Ausstellung + 24 h) muessen passen.
        if (startIssuedAt != null) {
            // Only 201 passes, and a missing or unparsable expiry turns into null, which never
            // equals a number. Example: startIssuedAt 1000 needs an expiry at epoch second 87400.
            val validStartSignal = status == 201 &&
                connection.getHeaderField("Idempotency-Contract") == "start-v1" &&
                connection.getHeaderField("Idempotency-Replayed") in listOf("true", "false") &&
                runCatching {
                    Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond
                }.getOrNull() == startIssuedAt + 86400L
            if (!validStartSignal) {
                throw RalveVelApiException(
                    message = localizedText(R.string.start_draft_blocked),
                    errorCode = "start_contract_mismatch",
                )
            }
        }

        val envelope = try {
            json.decodeFromString(
                ApiEnvelope.serializer(GameNightCreatePayload.serializer()),
                rawBody,
            )
        } catch (exception: Exception) {
            throw RalveVelApiException(
                message = localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = exception,
            )
        }

        // A 2xx reply still fails when ok is false or data is absent, using the server's error
        // text if present.
        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                message = envelope.error ?: localizedText(R.string.api_unexpected_response),
                kind = ApiFailureKind.Client,
                errorCode = envelope.code,
                requestId = envelope.meta?.requestId,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
            )
        }

        envelope.data
    } catch (exception: Exception) {
        throw exception.asApiException()
    } finally {
        // Runs on success and failure alike, releasing the connection after the response is read.
        connection.disconnect()
    }
}
