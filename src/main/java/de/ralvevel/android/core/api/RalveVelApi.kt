package de.ralvevel.android.core.api

import de.ralvevel.android.core.model.ApiFieldError
import de.ralvevel.android.core.model.KniffelError
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun normalizedUploadImageType(rawMimeType: String?): UploadImageType =
    when (rawMimeType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)) {
        "image/png" -> UploadImageType(mimeType = "image/png", extension = "png")
        "image/webp" -> UploadImageType(mimeType = "", extension = "")
        "image/jpeg", "image/jpg" -> UploadImageType(mimeType = "image/jpeg", extension = "jpg")
        else -> UploadImageType(mimeType = "image/jpeg", extension = "jpg")
    }

fun writeMediaUploadBody(
    output: OutputStream,
    boundary: String,
    contract: MediaUploadContract,
    imageType: UploadImageType,
    input: InputStream,
) {
    contract.fields.forEach { (name, value) ->
        output.write("--$boundary\r\n".toByteArray())
        output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
        output.write(value.toByteArray())
        output.write("\r\n".toByteArray())
    }

    output.write("--$boundary\r\n".toByteArray())
    output.write(
        (
            "Content-Disposition: form-data; name=\"${contract.fileField}\"; " +
                "filename=\"${contract.fileNameStem}.${imageType.extension}\"\r\n"
            ).toByteArray(),
    )
    output.write("Content-Type: ${imageType.mimeType}\r\n\r\n".toByteArray())
    input.copyTo(output)
    output.write("\r\n--$boundary--\r\n".toByteArray())
}

fun cookieDomainMatchesHost(host: String, cookieDomain: String?): Boolean {
    val normalizedHost = host.trim().lowercase(Locale.ROOT)
    val normalizedDomain = cookieDomain.orEmpty().trim().lowercase(Locale.ROOT)
    if (normalizedHost.isEmpty() || normalizedDomain.isEmpty()) return false
    return normalizedHost == normalizedDomain || normalizedHost.endsWith(".$normalizedDomain")
}

fun apiFailureKindForStatus(statusCode: Int): ApiFailureKind =
    when {
        statusCode == 401 -> ApiFailureKind.Unauthorized
        statusCode == 403 -> ApiFailureKind.Forbidden
        statusCode in 400..499 -> ApiFailureKind.Client
        else -> ApiFailureKind.Server
    }

fun parseApiErrorDetails(responseBody: String): ApiErrorDetails =
    runCatching {
        val root = Json.parseToJsonElement(responseBody) as? JsonObject

        val message = sequenceOf("error", "message")
            .mapNotNull { key -> (root?.get(key) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } }
            .firstOrNull()

        val code = (root?.get("code") as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

        val meta = root?.get("meta") as? JsonObject
        val requestId = (meta?.get("request_id") as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

        val fieldErrors = (root?.get("field_errors") as? JsonArray)?.mapNotNull { element ->
            val obj = element as? JsonObject
            val field = (obj?.get("field") as? JsonPrimitive)?.content
            val fieldMessage = (obj?.get("message") as? JsonPrimitive)?.content
            val playerId = (obj?.get("player_id") as? JsonPrimitive)?.content?.toIntOrNull()
            if (field != null && fieldMessage != null) ApiFieldError(field, playerId, fieldMessage) else null
        } ?: emptyList()

        // Kniffel details may sit inside the "error" object or at the top level.
        val errorObject = root?.get("error") as? JsonObject
        val kniffelElement = (errorObject?.get("kniffel") ?: root?.get("kniffel"))
        val kniffel = kniffelElement?.let {
            runCatching { Json.decodeFromJsonElement(KniffelError.serializer(), it) }.getOrNull()
        }

        val resolvedMessage = message ?: (errorObject?.get("message") as? JsonPrimitive)?.content
        ApiErrorDetails(resolvedMessage, code, requestId, fieldErrors, kniffel)
    }.getOrElse {
        ApiErrorDetails(message = null, code = null, requestId = null)
    }
