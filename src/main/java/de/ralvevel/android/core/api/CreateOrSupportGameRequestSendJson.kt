/*
 * Creates or supports a game request with one JSON request and returns the mutation payload, doing
 * the blocking connection work on the IO dispatcher. Configuration comes first, then the optional
 * body is written, the reply read and its status checked; when startIssuedAt is given the
 * idempotency headers must match before the envelope is decoded. Every failure leaves as an
 * exception, and a created connection is always disconnected.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.GameRequestMutationPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JSON-Sende-Pfad fuer das Anlegen oder Unterstuetzen einer Spielanfrage:
 * setzt die Header, schreibt den optionalen Body, prueft Status und ggf.
 * den Start-Idempotency-Vertrag und dekodiert den Envelope.
 */
@Suppress("LongParameterList")
internal suspend fun RalveVelApi.sendCreateOrSupportGameRequestJson(
    path: String,
    baseUrl: String,
    body: String?,
    startIssuedAt: Long?,
    method: String,
    headers: Map<String, String>,
    replayable: Boolean,
): GameRequestMutationPayload = withContext(Dispatchers.IO) {
    // Only the setup is guarded here; the connection value is non-null afterwards, so the finally
    // block below can disconnect it.
    val connection = try {
        (path.makeUrl(baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            applyTimeouts()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            headers.forEach { (name, value) -> setRequestProperty(name, value) }

            if (!replayable) {
                // Nicht wiederholbare Requests folgen keinen Redirects und
                // senden den Body mit fester Laenge.
                instanceFollowRedirects = false
                if (body != null) {
                    // Byte length, not string length, because the fixed-length mode counts bytes
                    // on the wire.
                    setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
                }
            }
            if (body != null) {
                doOutput = true
                // Set after the caller headers, so it overrides any Content-Type passed in.
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    } catch (exception: Exception) {
        throw exception.asApiException()
    }
    try {
        if (body != null) {
            // use closes the writer and its stream, which completes the body before the response
            // is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
        }
        val rawBody = connection.readResponse()
        // responseCode is read after the body, so the value comes from the already received reply.
        val status = connection.responseCode

        if (status !in 200..299) {
            throw httpException(status, rawBody)
        }

        // Start-POST: Vertrag "start-v1", Replay-Header und Ablauf des
        // Idempotency-Keys (Ausstellung + 24 h) muessen passen.
        if (startIssuedAt != null) {
            // All four must hold: a 200 reply, a missing Replayed header or a null from
            // runCatching each fail. Example: startIssuedAt 1000 requires an expiry of 87400.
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
                ApiEnvelope.serializer(GameRequestMutationPayload.serializer()),
                rawBody,
            )
        } catch (exception: Exception) {
            // Malformed or mismatched JSON becomes an invalid-response failure, keeping the parser
            // error as cause.
            throw RalveVelApiException(
                message = localizedText(R.string.api_invalid_response),
                kind = ApiFailureKind.InvalidResponse,
                cause = exception,
            )
        }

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
        // Every exception from the block, including those thrown above, passes through
        // asApiException.
        throw exception.asApiException()
    } finally {
        connection.disconnect()
    }
}
