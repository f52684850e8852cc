/*
 * Runs server-issued WebAuthn options through the Android Credential Manager to sign in with a
 * passkey or create one, and returns only the fields the server's finish step reads. Each call
 * hands the Credential Manager the Activity found by unwrapping the context, or the plain context
 * if there is none. It then parses the provider's response JSON and pulls out the required fields.
 * A missing or blank field throws IllegalStateException with localized text, and passkeyMessage
 * turns a caught failure into text for the user.
 */
package de.ralvevel.android.core.service

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import de.ralvevel.android.R
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A passkey sign-in as the server's finish step takes it: the base64url fields of the WebAuthn
 * assertion.
 */
data class PasskeyAssertion(
    val credentialId: String,
    val authenticatorData: String,
    val clientDataJson: String,
    val signature: String,
)

/**
 * A new passkey as the server's finish step takes it: the base64url fields of the WebAuthn
 * attestation.
 */
data class PasskeyRegistration(
    val credentialId: String,
    val attestationObject: String,
    val clientDataJson: String,
)

/**
 * Runs the server's WebAuthn options through the Credential Manager. The request JSON is passed on
 * unchanged; the provider's response JSON is read with the helpers below, so a missing field fails
 * with a message that names it.
 */
class PasskeyService(private val context: Context) {
    private val credentialManager = CredentialManager.create(context)

    suspend fun getPasskey(requestJson: String): PasskeyAssertion {
        // Suspends until the provider returns a credential; a cancelled prompt or a missing
        // passkey arrives as an exception, which passkeyMessage maps to its own text.
        val response = credentialManager.getCredential(
            context.findActivity() ?: context,
            GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson))),
        )
        // Only a public-key option was requested, so any other credential type is reported as
        // unavailable rather than parsed.
        val credential = response.credential as? PublicKeyCredential
            ?: throw IllegalStateException(context.getString(R.string.passkey_unavailable))
        val assertion = Json.parseToJsonElement(credential.authenticationResponseJson).jsonObject
        // The assertion's signed values sit in the nested "response" object, while the credential
        // ID is read from the top level.
        val fields = assertion.requiredObject("response", context)
        return PasskeyAssertion(
            credentialId = assertion.rawIdOrId(context),
            authenticatorData = fields.requiredString("authenticatorData", context),
            clientDataJson = fields.requiredString("clientDataJSON", context),
            signature = fields.requiredString("signature", context),
        )
    }

    suspend fun createPasskey(requestJson: String): PasskeyRegistration {
        val response = credentialManager.createCredential(
            context.findActivity() ?: context,
            CreatePublicKeyCredentialRequest(requestJson),
        ).asPublicKeyCreateResponse(context)
        val registration = Json.parseToJsonElement(response.registrationResponseJson).jsonObject
        val fields = registration.requiredObject("response", context)
        return PasskeyRegistration(
            credentialId = registration.rawIdOrId(context),
            attestationObject = fields.requiredString("attestationObject", context),
            clientDataJson = fields.requiredString("clientDataJSON", context),
        )
    }
}

/**
 * Cancellation and no-credential are matched first; any other error shows its own localized
 * message, which covers the IllegalStateExceptions thrown in this file, and falls back to generic
 * text only when that message is null.
 */
fun Throwable.passkeyMessage(context: Context): String = when (this) {
    is CreateCredentialCancellationException, is GetCredentialCancellationException -> context.getString(R.string.passkey_cancelled)
    is NoCredentialException -> context.getString(R.string.passkey_unavailable)
    else -> localizedMessage ?: context.getString(R.string.passkey_failed)
}

private fun CreateCredentialResponse.asPublicKeyCreateResponse(
    context: Context,
): CreatePublicKeyCredentialResponse = this as? CreatePublicKeyCredentialResponse
    ?: throw IllegalStateException(context.getString(R.string.passkey_registration_missing))

/**
 * A key that is present but not an object makes jsonObject throw its own exception instead of this
 * message.
 */
private fun JsonObject.requiredObject(key: String, context: Context): JsonObject =
    this[key]?.jsonObject
        ?: throw IllegalStateException(context.getString(R.string.passkey_response_incomplete, key))

/**
 * An empty or whitespace-only value counts as missing, so a field like "signature": "" fails here
 * instead of reaching the server.
 */
private fun JsonObject.requiredString(key: String, context: Context): String =
    this[key]?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
        ?: throw IllegalStateException(context.getString(R.string.passkey_response_incomplete, key))

// Prefers a non-blank "rawId", otherwise requires "id".
private fun JsonObject.rawIdOrId(context: Context): String =
    this["rawId"]?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
        ?: requiredString("id", context)

/**
 * Unwraps ContextWrapper layers until an Activity is found. A themed wrapper around an Activity
 * yields that Activity; an application context ends at a base context that is no wrapper, so the
 * result is null.
 */
private fun Context.findActivity(): Activity? {
    var currentContext = this
    while (currentContext !is Activity) {
        val wrapped = currentContext as? ContextWrapper ?: return null
        currentContext = wrapped.baseContext
    }
    return currentContext
}
