/*
 * Sends one JSON request over HttpURLConnection and returns the envelope's EmptyPayload. Control
 * runs in order: configure the connection and headers, write the optional body, read the response
 * text, check the status, optionally check the start headers, decode the envelope, then check ok
 * and data. The connection is disconnected once it has been opened, and every exception is
 * rethrown through asApiException.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.time.Instant

/**
 * Local helper `sendJson`: sender request med metode + ekstra headers (og
 * optional JSON-body), læs/decode envelope'n og kaster `RalveVelApiException`
 * ved ikke-2xx eller envelope `ok=false`. Med `startIssuedAt` valideres
 * start-v1-idempotenskontrakten i svar-headerne. `replayable=false` slår
 * redirect-følgning fra og sender body med fast længde.
 */
@Throws(RalveVelApiException::class)
internal fun RalveVelApi.sendJsonEnableTwoFactor(
  path: String,
  baseUrl: String,
  body: String?,
  startIssuedAt: Long?,
  method: String,
  extraHeaders: Map<String, String>,
  replayable: Boolean,
): EmptyPayload {
  try {
    val connection = makeUrl(path, baseUrl).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.applyTimeouts()
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty(
      "Accept-Language",
      languageTag(),
    )
    // Extra headers are set after Accept and Accept-Language, so an extra header with the same
    // name replaces those values.
    for ((key, value) in extraHeaders) {
      connection.setRequestProperty(key, value)
    }
    if (!replayable) {
      // Ikke-replaybare requests følger ingen redirects og sendes med fast
      // Content-Length i stedet for chunked body.
      connection.instanceFollowRedirects = false
      // Kotlin's toByteArray defaults to UTF-8, matching the writer below, so the fixed length
      // equals the bytes actually written.
      body?.let { payload ->
        connection.setFixedLengthStreamingMode(payload.toByteArray().size)
      }
    }
    if (body != null) {
      connection.doOutput = true
      // This is set after the extra headers, so a caller-supplied Content-Type is overwritten
      // whenever a body is sent.
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }

    try {
      if (body != null) {
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
      }

      val text = connection.readResponse()
      val status = connection.responseCode

      if (status !in 200..299) {
        throw httpException(status, text)
      }
      if (startIssuedAt != null) {
        // Start-svaret skal bære start-v1-kontrakten og udløbe præcis 24 timer efter udstedelse.
        val expected = connection.getHeaderField("Idempotency-Contract") == "start-v1"
        val replayedHeader = connection.getHeaderField("Idempotency-Replayed")
        val replayedValid = replayedHeader == "true" || replayedHeader == "false"
        val expiryValid = runCatching {
          // A missing or malformed header makes parse throw and counts as invalid. Example:
          // startIssuedAt 1000 requires an expiry of epoch second 87400.
          Instant.parse(connection.getHeaderField("Idempotency-Key-Expires-At")).epochSecond == startIssuedAt + 86_400
        }.getOrDefault(false)
        // Only 201 passes here, so a 200 that cleared the 2xx check above is still rejected as a
        // contract mismatch.
        if (status != 201 || !(expected && replayedValid && expiryValid)) {
          throw RalveVelApiException(
            localizedText(R.string.start_draft_blocked),
            errorCode = "start_contract_mismatch",
          )
        }
      }

      val envelope = try {
        json.decodeFromString<ApiEnvelope<EmptyPayload>>(text)
      } catch (cause: Exception) {
        throw RalveVelApiException(
          localizedText(R.string.api_invalid_response),
          ApiFailureKind.InvalidResponse,
          cause = cause,
        )
      }
      val envelopeData = envelope.data
      // An envelope with ok=true but no data is rejected as well.
      if (!envelope.ok || envelopeData == null) {
        throw RalveVelApiException(
          envelope.error ?: localizedText(R.string.api_unexpected_response),
          ApiFailureKind.Client,
          errorCode = envelope.code,
          userMessage = localizedFailure(ApiFailureKind.Client, envelope.code),
          requestId = envelope.meta?.requestId,
        )
      }

      return envelopeData
    } finally {
      // This also runs when any step above throws, including the contract and envelope checks.
      connection.disconnect()
    }
  } catch (error: Exception) {
    throw error.asApiException()
  }
}
