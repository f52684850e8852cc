// Stands in for the backend's passkey (WebAuthn) endpoints: it issues a challenge for each begin, keeps the credential
// ids a registration stored for an account (account.extra["passkeys"]), and signs in the account whose credential
// comes back with a challenge it issued. It checks the challenge, the ceremony type and the credential id, not the
// signature.
package de.ralvevel.android.stubs.backend

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Challenges issued and not yet used: challenge → account id (registration) or null (sign-in). */
private class PasskeyChallenges {
    val registration = mutableMapOf<String, Int>()
    val authentication = mutableSetOf<String>()
}

private val StandInBackend.challenges: PasskeyChallenges get() = area("passkey-challenges") { PasskeyChallenges() }

private const val RpId = "127.0.0.1"

private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

private fun newChallenge() = b64(UUID.randomUUID().toString().toByteArray())

val Account.passkeyIds: List<String>
    get() = (extra["passkeys"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }

/** The challenge and type in a base64url clientDataJSON, or a 422 when it can't be read. */
private fun clientData(call: Call): Pair<String, String> = runCatching {
    // Only the challenge and the type are read from the client data, and its origin is never
    // compared. A WebAuthn relying party checks that origin against the one it expects.
    val data = Json.parseToJsonElement(Base64.getUrlDecoder().decode(call.required("client_data_json")).decodeToString()).jsonObject
    data.getValue("challenge").jsonPrimitive.content to data.getValue("type").jsonPrimitive.content
}.getOrElse { throw ApiFailure(422, "The passkey answer can't be read.", "invalid_client_data") }

fun StandInBackend.passkeyRoutes() {
    route("api/v1/auth/passkey_login_begin.php") { call ->
        val account = accountByEmail(call.required("email"))
        val challenge = newChallenge()
        challenges.authentication += challenge
        ok(mapOf("publicKey" to mapOf(
            "challenge" to challenge, "rpId" to RpId, "timeout" to 60_000, "userVerification" to "preferred",
            "allowCredentials" to account?.passkeyIds.orEmpty().map { mapOf("type" to "public-key", "id" to it) },
        )).toJson())
    }
    route("api/v1/auth/passkey_login_finish.php") { call ->
        val (challenge, type) = clientData(call)
        if (type != "webauthn.get" || !challenges.authentication.remove(challenge)) {
            throw ApiFailure(422, "The passkey sign-in has expired. Please try again.", "invalid_challenge")
        }
        val credentialId = call.required("credential_id")
        val account = accounts.values.firstOrNull { credentialId in it.passkeyIds }
            ?: throw ApiFailure(403, "This passkey is not registered.", "unknown_credential")
        openSession(call, account)
        ok(mapOf("user" to account.json()).toJson())
    }
    route("api/v1/me/passkey_register_begin.php") { call ->
        val account = call.account
        val challenge = newChallenge()
        challenges.registration[challenge] = account.id
        ok(mapOf("publicKey" to mapOf(
            "challenge" to challenge,
            "rp" to mapOf("id" to RpId, "name" to "RalveVel"),
            "user" to mapOf("id" to b64(account.id.toString().toByteArray()), "name" to account.email,
                "displayName" to "${account.firstName} ${account.lastName}".trim()),
            "pubKeyCredParams" to listOf(mapOf("type" to "public-key", "alg" to -7)),
            "excludeCredentials" to account.passkeyIds.map { mapOf("type" to "public-key", "id" to it) },
            "authenticatorSelection" to mapOf("residentKey" to "preferred", "userVerification" to "preferred"),
            "timeout" to 60_000, "attestation" to "none",
        )).toJson())
    }
    route("api/v1/me/passkey_register_finish.php") { call ->
        val account = call.account
        val (challenge, type) = clientData(call)
        if (type != "webauthn.create" || challenges.registration[challenge] != account.id) {
            throw ApiFailure(422, "The passkey registration has expired. Please try again.", "invalid_challenge")
        }
        // The attestation object only has to be present: it is never decoded, and no public key is
        // stored with the credential id. A WebAuthn relying party takes the credential's public
        // key from it to verify later sign-ins.
        call.required("attestation_object")
        challenges.registration.remove(challenge)
        account.extra["passkeys"] = JsonArray(account.passkeyIds.map(::JsonPrimitive) + JsonPrimitive(call.required("credential_id")))
        ok()
    }
}
