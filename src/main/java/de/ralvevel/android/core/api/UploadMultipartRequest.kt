/*
 * Uploads one image from a content Uri as a multipart POST on Dispatchers.IO and unwraps the JSON
 * envelope into the caller's type T. The body is written and its stream closed before the response
 * is read, checked and decoded. Any exception is rethrown through asApiException.
 */
package de.ralvevel.android.core.api

import android.content.Context
import android.net.Uri
import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import java.net.HttpURLConnection
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

/**
 * Inline with reified T so that serializer<T>() can resolve T's serializer at each call site.
 */
internal suspend inline fun <reified T> RalveVelApi.uploadMultipartRequest(
    context: Context,
    imageUri: Uri,
    contract: MediaUploadContract,
    baseUrl: String
): T = withContext(Dispatchers.IO) {
    try {
        // The random UUID keeps the boundary out of the image bytes, and the same string must
        // reach both the Content-Type header and writeMediaUploadBody.
        val boundary = "RalveVel-${UUID.randomUUID()}"
        val resolver = context.contentResolver
        val mimeType = normalizedUploadImageType(resolver.getType(imageUri))
        val connection = makeUrl(contract.path, baseUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.applyTimeouts()
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Accept-Language", languageTag())
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // use closes the output before the response is read, so the whole body is sent first. A
        // null input stream fails here with the crop_read_failed text.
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
            // The body is read before the status check so httpException gets the error text. For
            // example, 200 or 204 passes and 404 throws.
            val body = readResponse(connection)
            val status = connection.responseCode
            if (status !in 200..299) throw httpException(status, body)
            val envelope = try {
                json.decodeFromString(ApiEnvelope.serializer(json.serializersModule.serializer<T>()), body)
            } catch (error: Exception) {
                throw RalveVelApiException(localizedText(R.string.api_invalid_response), ApiFailureKind.InvalidResponse, cause = error)
            }
            // A 2xx reply still fails when ok is false or data is null. The server's error text is
            // preferred, and code selects the user message.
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
            connection.disconnect()
        }
    } catch (error: Exception) {
        // This also catches the RalveVelApiException thrown above.
        throw error.asApiException()
    }
}
