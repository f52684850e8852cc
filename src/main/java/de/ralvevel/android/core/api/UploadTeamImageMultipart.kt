/*
 * Uploads an image from a content Uri as a multipart/form-data POST to the contract's path and
 * decodes the reply into a TeamsPayload. The first try opens the connection and streams the whole
 * body. The second reads the status and the ApiEnvelope. Failures in both are rethrown through
 * asApiException, but only the second try's finally disconnects.
 */
package de.ralvevel.android.core.api

import android.content.Context
import android.net.Uri
import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.TeamsPayload
import java.net.HttpURLConnection
import java.util.UUID

@Throws(RalveVelApiException::class)
@Suppress("TooGenericExceptionCaught")
internal suspend fun RalveVelApi.uploadTeamImageMultipart(
    context: Context,
    imageUri: Uri,
    contract: MediaUploadContract,
    baseUrl: String
): TeamsPayload {
    // Declared without a value; the compiler accepts its use after the first try because that
    // catch always throws.
    val connection: HttpURLConnection
    try {
        // A fresh random boundary per request; the same string goes into the header and the body
        // writer.
        val boundary = "RalveVel-${UUID.randomUUID()}"
        val contentResolver = context.contentResolver
        // The MIME type reported by the content resolver is normalized before it is written into
        // the part.
        val imageType = normalizedUploadImageType(contentResolver.getType(imageUri))
        connection = (makeUrl(contract.path, baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            applyTimeouts()
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", languageTag())
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // A null input stream fails with crop_read_failed; closing the output stream ends the
        // request body.
        connection.outputStream.use { stream ->
            contentResolver.openInputStream(imageUri)?.use { input ->
                writeMediaUploadBody(stream, boundary, contract, imageType, input)
            } ?: throw RalveVelApiException(localizedText(R.string.crop_read_failed))
        }
    } catch (caught: Exception) {
        throw caught.asApiException()
    }
    return try {
        val text = connection.readResponse()
        val status = connection.responseCode
        if (status !in 200..299) throw httpException(status, text)
        val envelope = try {
            json.decodeFromString(ApiEnvelope.serializer(TeamsPayload.serializer()), text)
        } catch (caught: Exception) {
            throw RalveVelApiException(
                localizedText(R.string.api_invalid_response),
                ApiFailureKind.InvalidResponse,
                cause = caught
            )
        }
        // Unlike the JSON sender, only the user message is derived from the code, and no request
        // id is attached.
        if (!envelope.ok || envelope.data == null) {
            throw RalveVelApiException(
                envelope.error ?: localizedText(R.string.api_upload_failed),
                ApiFailureKind.Client,
                userMessage = localizedFailure(ApiFailureKind.Client, envelope.code)
            )
        }
        envelope.data
    } catch (caught: Exception) {
        throw caught.asApiException()
    } finally {
        connection.disconnect()
    }
}
