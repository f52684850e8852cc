// Stands in for the backend's account-settings endpoints that More > Profile calls: the profile photo, password,
// two-factor set-up/enable/disable (codes checked against the secret it issued, see totp in AccountRoutes.kt),
// security status, data export and account deletion. Their state lives on the Account; the profile itself, the
// e-mail change link and push tokens are AccountRoutes.kt's.
package de.ralvevel.android.stubs.backend

import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The uploaded profile images: account id → the bytes of the latest one. */
fun StandInBackend.profileImages(): MutableMap<Int, ByteArray> = area("profile-images") { mutableMapOf<Int, ByteArray>() }

private const val Base32Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
private val random = SecureRandom()

fun StandInBackend.moreRoutes() {
    route("api/v1/me/avatar.php") { call ->
        val account = call.account
        val image = multipartFile(call, "profile_image")
            ?: throw ApiFailure(422, "profile_image is required.", "validation", fieldError("profile_image", "Required."))
        profileImages()[account.id] = image
        account.extra["profile_image"] = JsonPrimitive(upload("uploads/avatar-${account.id}-${image.contentHashCode().toUInt()}.jpg", image))
        ok(buildJsonObject { put("message", "Your photo has been saved.") })
    }

    route("api/v1/me/password.php") { call ->
        val account = call.account
        if (call.string("current_password") != account.password) {
            throw ApiFailure(422, "The current password is wrong.", "wrong_password", fieldError("current_password", "Wrong password."))
        }
        val newPassword = call.required("new_password")
        if (newPassword.length < 8) {
            throw ApiFailure(422, "The new password needs at least 8 characters.", "validation", fieldError("new_password", "Too short."))
        }
        if (newPassword != call.string("confirm_password")) {
            throw ApiFailure(422, "The new passwords do not match.", "validation", fieldError("confirm_password", "Does not match."))
        }
        account.password = newPassword
        ok(buildJsonObject { put("message", "Your password has been changed.") })
    }

    route("api/v1/me/security.php") { call -> ok(securityStatus(call.account)) }

    route("api/v1/me/two_factor.php") { call ->
        val account = call.account
        when (call.required("action")) {
            "setup" -> {
                if (account.twoFactorEnabled) throw ApiFailure(409, "Two-factor authentication is already on.", "two_factor_enabled")
                val secret = (1..32).map { Base32Alphabet[random.nextInt(32)] }.joinToString("")
                account.twoFactorSecret = secret
                ok(buildJsonObject {
                    put("secret", secret)
                    put("otpauth_uri", "otpauth://totp/RalveVel:${account.email}?secret=$secret&issuer=RalveVel")
                    put("enabled", false)
                })
            }
            "enable" -> {
                val secret = account.twoFactorSecret
                if (account.twoFactorEnabled || secret == null) {
                    throw ApiFailure(409, "Set up two-factor authentication first.", "two_factor_not_set_up")
                }
                if (!account.acceptsTwoFactorCode(call.string("code"))) {
                    throw ApiFailure(422, "The code is not valid.", "invalid_code", fieldError("code", "Invalid code."))
                }
                account.twoFactorEnabled = true
                account.extra["two_factor_enabled_at"] = JsonPrimitive(Instant.now().toString())
                ok(buildJsonObject { put("message", "Two-factor authentication is now on.") })
            }
            "disable" -> {
                if (!account.twoFactorEnabled) throw ApiFailure(409, "Two-factor authentication is off.", "two_factor_disabled")
                if (call.string("password") != account.password) {
                    throw ApiFailure(422, "The password is wrong.", "wrong_password", fieldError("password", "Wrong password."))
                }
                if (!account.acceptsTwoFactorCode(call.string("code"))) {
                    throw ApiFailure(422, "The code is not valid.", "invalid_code", fieldError("code", "Invalid code."))
                }
                account.twoFactorEnabled = false
                account.twoFactorSecret = null
                account.extra.remove("two_factor_enabled_at")
                ok(buildJsonObject { put("message", "Two-factor authentication is now off.") })
            }
            else -> throw ApiFailure(422, "Unknown action.", "validation", fieldError("action", "Unknown."))
        }
    }

    route("api/v1/me/export.php") { call ->
        val account = call.account
        ok(buildJsonObject {
            put("export", buildJsonObject {
                put("exported_at", Instant.now().toString())
                put("account", buildJsonObject {
                    put("id", account.id)
                    put("email", account.email)
                    put("first_name", account.firstName)
                    put("last_name", account.lastName)
                    put("nickname", account.nickname)
                    put("verified", account.verified)
                    account.extra.forEach { (key, value) -> put(key, value) }
                })
                put("security", securityStatus(account))
                put("players", JsonArray(playersState.playersOf(account.id).map { player ->
                    buildJsonObject { put("id", player.id); put("name", player.name); put("email", player.email) }
                }))
                put("groups", JsonArray(playersState.groups.values.filter { it.ownerId == account.id }.map { group ->
                    buildJsonObject { put("id", group.id); put("name", group.name) }
                }))
                put("push_tokens", JsonArray(account.pushTokens.map { (token, enabled) ->
                    buildJsonObject { put("token", token); put("enabled", enabled) }
                }))
            })
        })
    }

    route("api/v1/me/delete.php") { call ->
        val account = call.account
        if (call.string("password") != account.password) {
            throw ApiFailure(422, "The password is wrong.", "wrong_password", fieldError("password", "Wrong password."))
        }
        if (call.string("confirmation")?.trim() != "DELETE") {
            throw ApiFailure(422, "Type DELETE to confirm the deletion.", "confirmation_required", fieldError("confirmation", "Type DELETE."))
        }
        if (account.twoFactorEnabled && !account.acceptsTwoFactorCode(call.string("two_factor_code"))) {
            throw ApiFailure(422, "The two-factor code is not valid.", "invalid_code", fieldError("two_factor_code", "Invalid code."))
        }
        // The account, its sessions, open links, photo, players, groups and friendships go; the cookie it used
        // answers 401 from now on.
        accounts.remove(account.id)
        sessions.values.removeAll { it == account.id }
        mail.emailChangeTokens.values.removeAll { it == account.id }
        profileImages().remove(account.id)
        with(playersState) {
            players.values.removeAll { it.ownerId == account.id }
            groups.values.removeAll { it.ownerId == account.id }
            friendLinks.removeAll { account.id in it.toList() }
            requests.values.removeAll { it.fromId == account.id || it.toId == account.id }
        }
        ok(buildJsonObject { put("message", "Your account has been deleted.") })
    }
}

private fun securityStatus(account: Account) = buildJsonObject {
    put("two_factor", buildJsonObject {
        put("enabled", account.twoFactorEnabled)
        account.extra["two_factor_enabled_at"]?.let { put("enabled_at", it) }
    })
    val passkeys = (account.extra["passkeys"] as? JsonArray)?.size ?: 0
    put("passkeys", buildJsonObject {
        put("enabled", passkeys > 0)
        put("count", passkeys)
        put("server_ready", true)
    })
}

/** The bytes of the multipart file part [name], or null when the request has none. */
fun multipartFile(call: Call, name: String): ByteArray? {
    val boundary = call.contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return null
    val body = String(call.rawBody, Charsets.ISO_8859_1)
    return body.split("--$boundary").firstOrNull { it.contains("name=\"$name\"") }?.let { part ->
        part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}
