package de.ralvevel.android.core.service

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import de.ralvevel.android.R
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Both cancellation types share one message; any other failure shows its own localized message, or
 * the generic one when that is null.
 */
fun Throwable.passkeyMessage(context: Context): String = when (this) {
    is CreateCredentialCancellationException, is GetCredentialCancellationException -> context.getString(R.string.passkey_cancelled)
    is NoCredentialException -> context.getString(R.string.passkey_unavailable)
    else -> localizedMessage ?: context.getString(R.string.passkey_failed)
}

/**
 * Any response other than a public-key one is treated as an error, not as an empty result.
 */
private fun CreateCredentialResponse.asPublicKeyCreateResponse(
    context: Context,
): CreatePublicKeyCredentialResponse = this as? CreatePublicKeyCredentialResponse
    ?: throw IllegalStateException(context.getString(R.string.passkey_registration_missing))

private fun JsonObject.requiredObject(key: String, context: Context): JsonObject =
    this[key]?.jsonObject
        ?: throw IllegalStateException(context.getString(R.string.passkey_response_incomplete, key))

/**
 * A blank value counts as missing, and the error message names the missing key.
 */
private fun JsonObject.requiredString(key: String, context: Context): String =
    this[key]?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
        ?: throw IllegalStateException(context.getString(R.string.passkey_response_incomplete, key))

// Prefers a non-blank "rawId", otherwise requires "id".
private fun JsonObject.stringOrRawId(context: Context): String =
    this["rawId"]?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
        ?: requiredString("id", context)

/**
 * Walks the ContextWrapper chain until an Activity is found; returns null if a non-wrapper context
 * is reached first.
 */
private fun Context.findActivity(): Activity? {
    var currentContext = this
    while (currentContext !is Activity) {
        val wrapped = currentContext as? ContextWrapper ?: return null
        currentContext = wrapped.baseContext
    }
    return currentContext
}
