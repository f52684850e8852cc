// Stands in for a passkey provider (a password manager), which can't be had here: androidx.credentials finds it
// through the <service> meta-data in stubs/AndroidManifest-stubs.xml once the framework credential service is off
// (AppHost). It makes an EC P-256 key per created passkey, keeps it for this process and signs assertions with it.
package de.ralvevel.android.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

class StandInCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    private class Passkey(val rpId: String, val userHandle: String, val keys: KeyPair) { var counter = 0 }

    override fun isAvailableOnDevice() = true

    /**
     * cancellationSignal is never read, here or in onGetCredential, so a cancelled request still
     * gets its result.
     */
    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = JSONObject((request as? CreatePublicKeyCredentialRequest)?.requestJson
            ?: return executor.execute { callback.onError(CreateCredentialUnknownException("Only passkeys")) })
        // excludeCredentials and authenticatorSelection are never read, so a new passkey is made
        // even when the server lists one the provider already holds. A WebAuthn authenticator
        // would refuse that request.
        val rpId = options.getJSONObject("rp").getString("id")
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val idBytes = UUID.randomUUID().toString().toByteArray()
        val id = b64(idBytes)
        synchronized(passkeys) { passkeys[id] = Passkey(rpId, options.getJSONObject("user").getString("id"), keys) }
        val clientData = clientData("webauthn.create", options.getString("challenge"))
        val authData = authenticatorData(rpId, 0x45, 0) + ByteArray(16) +
            byteArrayOf((idBytes.size shr 8).toByte(), idBytes.size.toByte()) + idBytes + coseKey(keys.public as ECPublicKey)
        // CBOR {"fmt": "none", "attStmt": {}, "authData": authData}
        val attestation = ByteArrayOutputStream().apply {
            write(0xA3); cborText("fmt"); cborText("none"); cborText("attStmt"); write(0xA0); cborText("authData")
            write(0x59); write(authData.size shr 8); write(authData.size and 0xff); write(authData)
        }.toByteArray()
        val json = JSONObject()
            .put("id", id).put("rawId", id).put("type", "public-key").put("authenticatorAttachment", "platform")
            .put("response", JSONObject().put("clientDataJSON", b64(clientData)).put("attestationObject", b64(attestation))
                .put("authenticatorData", b64(authData)).put("publicKey", b64(keys.public.encoded))
                .put("publicKeyAlgorithm", -7).put("transports", JSONArray().put("internal")))
            .put("clientExtensionResults", JSONObject())
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(json.toString())) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val options = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
            ?.let { JSONObject(it.requestJson) }
        // An empty or absent allowCredentials list ends in NoCredentialException here. A passkey
        // provider would instead offer its discoverable passkeys for the site.
        val allowed = options?.optJSONArray("allowCredentials") ?: JSONArray()
        val rpId = options?.optString("rpId").orEmpty()
        // Only a passkey the server names for this account and site is offered, as a provider does.
        val id = (0 until allowed.length()).map { allowed.getJSONObject(it).getString("id") }
            .firstOrNull { synchronized(passkeys) { passkeys[it]?.rpId == rpId } }
            ?: return executor.execute { callback.onError(NoCredentialException("No passkey for $rpId")) }
        val passkey = synchronized(passkeys) { passkeys.getValue(id).also { it.counter++ } }
        val clientData = clientData("webauthn.get", options!!.getString("challenge"))
        val authData = authenticatorData(rpId, 0x05, passkey.counter)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.keys.private); update(authData); update(sha256(clientData)); sign()
        }
        val json = JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
            .put("response", JSONObject().put("clientDataJSON", b64(clientData)).put("authenticatorData", b64(authData))
                .put("signature", b64(signature)).put("userHandle", passkey.userHandle))
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(json.toString()))) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    private fun clientData(type: String, challenge: String) =
        JSONObject().put("type", type).put("challenge", challenge).put("origin", "android:apk-key-hash:stand-in")
            .toString().toByteArray()

    // rpIdHash ‖ flags (UP, UV, AT) ‖ signature counter
    private fun authenticatorData(rpId: String, flags: Int, counter: Int) = sha256(rpId.toByteArray()) +
        byteArrayOf(flags.toByte(), (counter shr 24).toByte(), (counter shr 16).toByte(), (counter shr 8).toByte(), counter.toByte())

    // COSE EC2 key {1: 2, 3: -7, -1: 1, -2: x, -3: y}
    private fun coseKey(key: ECPublicKey): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0xA5.toByte(), 0x01, 0x02, 0x03, 0x26, 0x20, 0x01))
        write(0x21); write(0x58); write(32); write(coordinate(key.w.affineX))
        write(0x22); write(0x58); write(32); write(coordinate(key.w.affineY))
    }.toByteArray()

    private fun coordinate(value: java.math.BigInteger) = value.toByteArray().takeLast(32).toByteArray()
        .let { ByteArray(32 - it.size) + it }

    private fun ByteArrayOutputStream.cborText(text: String) { write(0x60 + text.length); write(text.toByteArray()) }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        /** The passkeys this provider holds, by credential id; they live as long as the process, as on a device. */
        val passkeys = mutableMapOf<String, Passkey>()
    }
}
