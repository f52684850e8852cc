/*
 * Posts a player avatar image from a content Uri as multipart data and expects an envelope whose
 * payload is EmptyPayload. Headers, body streaming and response handling follow a fixed order: the
 * request body is finished and closed before the reply is read. Failures surface as exceptions
 * mapped by asApiException.
 */
package de.ralvevel.android.core.api

import android.content.Context
import android.net.Uri
import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.EmptyPayload
import java.net.HttpURLConnection
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RalveVelApi.uploadPlayerAvatarRequest(
    context: Context,
    imageUri: Uri,
    contract: MediaUploadContract,
    baseUrl: String
): EmptyPayload = withContext(Dispatchers.IO) {
    try {
        val boundary = "RalveVel-${UUID.randomUUID()}"
        val resolver = context.contentResolver
        // resolver.getType may return null, and normalizedUploadImageType receives that value as
        // is.
        val mimeType = normalizedUploadImageType(resolver.getType(imageUri))
        val connection = makeUrl(contract.path, baseUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.applyTimeouts()
        // HttpURLConnection needs doOutput set before outputStream is requested to send a POST
        // body.
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", languageTag())
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { output ->
            val input = resolver.openInputStream(imageUri)
                ?: throw RalveVelApiException(localizedText(R.string.crop_read_failed))
            input.use { source ->
                writeMediaUploadBody(
                    output = output,
                    boundary = boundary,
                    contract = contract,
                    imageType = mimeType,
                    input = source
                )
            }
        }
        try {
            val body = readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) throw httpException(status, body)
            val envelope = try {
                // The payload type is fixed, so no reified lookup is needed. A parse error becomes
                // InvalidResponse with the cause kept.
                json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), body)
            } catch (error: Exception) {
                throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = error)
            }
            // data must be non-null even though it is empty, so a reply of {"ok":true,"data":null}
            // is treated as a Client failure.
            if (!envelope.ok || envelope.data == null) {
                val message = envelope.error ?: localizedText(R.string.api_upload_failed)
                throw RalveVelApiException(
                    message,
                    ApiFailureKind.Client,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code)
                )
            }
            envelope.data
        } finally {
            // This runs whether decoding succeeds or throws.
            connection.disconnect()
        }
    } catch (error: Exception) {
        throw error.asApiException()
    }
}
