// Stands in for the backend's account endpoints: app version, session check, sign-in (password, two-factor),
// registration, e-mail verification and change links, password reset mail, push tokens, sign-out.
package de.ralvevel.android.stubs.backend

import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Links the server has mailed: token → account id. Tests read them as a user reads the mail. */
class AccountMail {
    val verifyTokens = linkedMapOf<String, Int>()
    val emailChangeTokens = linkedMapOf<String, Int>()
    val passwordResets = mutableListOf<String>()
    /** Sign-ins that still wait for the two-factor code: cookie token → account id. */
    val pendingTwoFactor = mutableMapOf<String, Int>()
}

val StandInBackend.mail: AccountMail get() = area("account-mail") { AccountMail() }

fun Account.json(): JsonObject = mapOf(
    "id" to id, "email" to email, "first_name" to firstName, "last_name" to lastName, "nickname" to nickname,
    "birthdate" to extra["birthdate"], "playful_reference_names" to (extra["playful_reference_names"] ?: false),
    "profile_image" to extra["profile_image"], "is_admin" to isAdmin,
).toJson() as JsonObject

/** The six-digit time-based code (RFC 6238, SHA-1, 30 s steps) for a Base32 secret. */
fun totp(secret: String, step: Long = System.currentTimeMillis() / 30_000): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    var buffer = 0L
    var bits = 0
    val key = buildList {
        secret.uppercase().filter { it in alphabet }.forEach { char ->
            buffer = (buffer shl 5) or alphabet.indexOf(char).toLong()
            bits += 5
            if (bits >= 8) { add((buffer shr (bits - 8)).toByte()); bits -= 8 }
        }
    }.toByteArray()
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
    val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
    val offset = hash.last().toInt() and 0x0f
    val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
    return (value % 1_000_000).toString().padStart(6, '0')
}

/** Accepts the code of this 30-second step or of the one before or after it. */
fun Account.acceptsTwoFactorCode(code: String?): Boolean {
    val secret = twoFactorSecret ?: return false
    val now = System.currentTimeMillis() / 30_000
    return code != null && (now - 1..now + 1).any { totp(secret, it) == code.trim() }
}

fun StandInBackend.accountRoutes() {
    route("api/v1/app_version.php") {
        ok(mapOf(
            "latest_version" to latestVersion, "latest_build" to latestBuild,
            "minimum_supported_version" to minimumSupportedVersion, "force_update" to forceUpdate,
        ).toJson())
    }
    route("api/v1/me.php") { call ->
        val account = call.account
        if (call.method == "POST") {
            account.firstName = call.required("first_name")
            account.lastName = call.string("last_name").orEmpty().trim()
            account.nickname = call.string("nickname").orEmpty().trim()
            account.extra["birthdate"] = call.json["birthdate"] ?: JsonPrimitive(null as String?)
            account.extra["playful_reference_names"] = call.json["playful_reference_names"] ?: JsonPrimitive(false)
        }
        ok(mapOf("user" to account.json()).toJson())
    }
    route("api/v1/auth/login.php") { call ->
        val account = accountByEmail(call.required("email"))
        if (account == null || account.password != call.string("password")) {
            // 422, not 401: the JDK's HttpURLConnection (under Robolectric) drops the body of a 401 to a streamed POST
            throw ApiFailure(422, "E-mail or password is wrong.", "invalid_credentials")
        }
        if (account.twoFactorEnabled) {
            val token = UUID.randomUUID().toString()
            mail.pendingTwoFactor[token] = account.id
            call.setCookies += "${StandInBackend.SessionCookie}=$token; Path=/; HttpOnly"
            ok(mapOf("requires_two_factor" to true).toJson())
        } else {
            openSession(call, account)
            ok(mapOf("user" to account.json()).toJson())
        }
    }
    route("api/v1/auth/two_factor.php") { call ->
        val account = call.sessionToken?.let { mail.pendingTwoFactor[it] }?.let { accounts[it] }
            ?: throw ApiFailure(401, "Please sign in again.", "two_factor_expired")
        if (!account.acceptsTwoFactorCode(call.string("code"))) {
            throw ApiFailure(422, "The code is not valid.", "invalid_code", fieldError("code", "Invalid code."))
        }
        mail.pendingTwoFactor.remove(call.sessionToken)
        openSession(call, account)
        ok(mapOf("user" to account.json()).toJson())
    }
    route("api/v1/auth/register.php") { call ->
        val email = call.required("email")
        val password = call.required("password")
        when {
            !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) ->
                throw ApiFailure(422, "Please enter a valid e-mail address.", "validation", fieldError("email", "Invalid e-mail address."))
            accountByEmail(email) != null ->
                throw ApiFailure(422, "This e-mail address is already registered.", "validation", fieldError("email", "Already registered."))
            password.length < 8 ->
                throw ApiFailure(422, "The password needs at least 8 characters.", "validation", fieldError("password", "Too short."))
            password != call.string("password_confirm") ->
                throw ApiFailure(422, "The passwords do not match.", "validation", fieldError("password_confirm", "Does not match."))
        }
        val account = addAccount(email, password, call.required("first_name"), call.string("last_name").orEmpty(),
            call.string("nickname").orEmpty())
        account.verified = false
        // No mail goes out here, although the answer says a confirmation link was sent. The link
        // exists only as a token in mail.verifyTokens, and a test passes that token to
        // verify_email.php as a user would follow the link.
        mail.verifyTokens[UUID.randomUUID().toString()] = account.id
        ok(mapOf("message" to "Your account was created. Please confirm your e-mail address.").toJson(), status = 201)
    }
    route("api/v1/auth/logout.php") { call ->
        call.sessionToken?.let { sessions.remove(it) }
        call.setCookies += "${StandInBackend.SessionCookie}=; Path=/; Max-Age=0"
        ok()
    }
    route("api/v1/auth/forgot_password.php") { call ->
        val email = call.required("email")
        accountByEmail(email)?.let { mail.passwordResets += it.email }
        ok(mapOf("message" to "If an account exists for $email, we sent a link to reset the password.").toJson())
    }
    route("api/v1/auth/resend_verification.php") { call ->
        val account = accountByEmail(call.required("email"))
        if (account != null && account.verified) {
            throw ApiFailure(409, "This e-mail address is already confirmed.", "already_verified")
        }
        account?.let { mail.verifyTokens[UUID.randomUUID().toString()] = it.id }
        ok(mapOf("message" to "We sent a new confirmation link.").toJson())
    }
    route("api/v1/auth/verify_email.php") { call ->
        val account = mail.verifyTokens.remove(call.required("token"))?.let { accounts[it] }
            ?: throw ApiFailure(404, "This confirmation link is unknown or has expired.", "invalid_token")
        account.verified = true
        ok(mapOf("message" to "Your e-mail address is confirmed.", "email" to account.email).toJson())
    }
    route("api/v1/me/email_change.php") { call ->
        val account = call.account
        // Nothing is mailed here either, although the answer names the address the link went to.
        // The token waits in mail.emailChangeTokens until a test hands it to
        // email_change_complete.php.
        mail.emailChangeTokens[UUID.randomUUID().toString()] = account.id
        ok(mapOf("message" to "We sent a link to ${account.email}.").toJson())
    }
    route("api/v1/me/email_change_complete.php") { call ->
        val account = call.account
        val ownerId = mail.emailChangeTokens[call.required("token")]
        if (ownerId != account.id) {
            throw ApiFailure(404, "This link is unknown or has expired.", "invalid_token")
        }
        val newEmail = call.required("new_email")
        if (!newEmail.equals(call.string("confirm_email")?.trim(), ignoreCase = true)) {
            throw ApiFailure(422, "The e-mail addresses do not match.", "validation", fieldError("confirm_email", "Does not match."))
        }
        if (accountByEmail(newEmail)?.let { it.id != account.id } == true) {
            throw ApiFailure(422, "This e-mail address is already registered.", "validation", fieldError("new_email", "Already registered."))
        }
        mail.emailChangeTokens.remove(call.string("token"))
        account.email = newEmail
        ok(mapOf("message" to "Your e-mail address is now $newEmail.", "email" to newEmail, "user" to account.json()).toJson())
    }
    route("api/v1/me/push_token.php") { call ->
        val account = call.account
        val token = call.required("token")
        val enabled = (call.json["enabled"] as? JsonPrimitive)?.content == "true"
        if (enabled) account.pushTokens[token] = true else account.pushTokens.remove(token)
        ok()
    }
}
