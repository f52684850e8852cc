/*
 * Sends a profile avatar image as a multipart POST on Dispatchers.IO and returns the EmptyPayload
 * from the server's envelope. The boundary, headers and streamed image body are set up first, then
 * the reply is read, status-checked and decoded. Every error leaving the function goes through
 * asApiException.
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

internal suspend fun RalveVelApi.uploadProfileAvatarRequest(
    context: Context,
    imageUri: Uri,
    contract: MediaUploadContract,
    baseUrl: String
): EmptyPayload = withContext(Dispatchers.IO) {
    try {
        val boundary = "RalveVel-${UUID.randomUUID()}"
        val resolver = context.contentResolver
        val mimeType = normalizedUploadImageType(resolver.getType(imageUri))
        val connection = makeUrl(contract.path, baseUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.applyTimeouts()
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", languageTag())
        // The boundary in this header must match the one passed to writeMediaUploadBody below.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // If openInputStream returns null, the crop_read_failed exception is thrown inside use, so
        // the output stream still closes.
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
            // Any status from 200 to 299 continues. For example, 401 goes to httpException
            // together with the body already read.
            if (status !in 200..299) throw httpException(status, body)
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(EmptyPayload.serializer()), body)
            } catch (error: Exception) {
                throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = error)
            }
            if (!envelope.ok || envelope.data == null) {
                // If the envelope has no error text, the message falls back to api_upload_failed.
                val message = envelope.error ?: localizedText(R.string.api_upload_failed)
                throw RalveVelApiException(
                    message,
                    ApiFailureKind.Client,
                    userMessage = localizedFailure(ApiFailureKind.Client, envelope.code)
                )
            }
            envelope.data
        } finally {
            connection.disconnect()
        }
    } catch (error: Exception) {
        // Every Exception caught here, including those built above, is passed to asApiException.
        throw error.asApiException()
    }
}
