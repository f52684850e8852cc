// Stands in for the backend's admin endpoint (api/v1/admin.php, More > Admin): the overview computed from the stand-in's
// accounts and the other areas' state, and the user actions applied to its accounts. Only admins get an answer.
package de.ralvevel.android.stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun StandInBackend.adminRoutes() {
    route("api/v1/admin.php") { call ->
        if (!call.account.isAdmin) throw ApiFailure(403, "Only admins may open the admin area.", "forbidden")
        if (call.method == "POST") {
            val userId = call.int("user_id")
                ?: throw ApiFailure(422, "user_id is required.", "validation", fieldError("user_id", "Required."))
            val user = accounts[userId] ?: throw ApiFailure(404, "No such user.", "not_found")
            when (call.required("action")) {
                "grant_admin" -> user.isAdmin = true
                "revoke_admin" -> user.isAdmin = false
                "verify" -> user.verified = true
                "force_password_reset" -> user.extra["force_password_reset"] = JsonPrimitive(true)
                else -> throw ApiFailure(422, "Unknown action.", "validation", fieldError("action", "Unknown."))
            }
        }
        ok(adminOverview())
    }
}

private fun Account.forcesPasswordReset() = (extra["force_password_reset"] as? JsonPrimitive)?.content == "true"

private fun StandInBackend.adminOverview(): JsonObject {
    val users = accounts.values.toList()
    val games = sessionsState.games.values.toList()
    val sessions = sessionsState.sessions.values.sortedByDescending { it.startedAt }
    return buildJsonObject {
        put("summary", buildJsonObject {
            put("users_total", users.size)
            put("users_verified", users.count { it.verified })
            put("users_admin", users.count { it.isAdmin })
            put("friend_links_verified", playersState.friendLinks.size)
            put("friend_requests_open", playersState.requests.size)
            put("games_total", games.size)
            // Every game of the stand-in's catalog is active.
            put("games_active", games.size)
            put("games_uncategorized", games.count { it.category.name == null })
            put("sessions_active", sessions.count { it.active })
            put("sessions_24h", sessions.count { Instant.parse(it.startedAt).isAfter(Instant.now().minus(Duration.ofHours(24))) })
        })
        put("system", buildJsonObject {
            put("php", "")
            put("mysql", "")
            put("timezone", ZoneId.systemDefault().id)
            put("server", "stand-in ${baseUrl.trimEnd('/')}")
        })
        put("users", JsonArray(users.map { user ->
            buildJsonObject {
                put("id", user.id)
                put("display_name", user.nickname.ifBlank { "${user.firstName} ${user.lastName}".trim() })
                put("email", user.email)
                put("is_admin", user.isAdmin)
                put("verified", user.verified)
                put("force_password_reset", user.forcesPasswordReset())
            }
        }))
        put("games", JsonArray(games.map { game ->
            buildJsonObject {
                put("id", game.id)
                put("name", game.name)
                put("display_name", game.displayName)
                put("full_display_name", game.fullDisplayName)
                put("is_active", true)
                put("score_profile", game.scoreProfile ?: "simple_points")
                put("category_name", game.category.name)
            }
        }))
        put("sessions", JsonArray(sessions.take(20).map { session ->
            buildJsonObject {
                put("id", session.id)
                put("session_code", "S-${session.id}")
                put("started_at", session.startedAt)
                put("active", session.active)
                put("game_name", session.game.name)
                put("display_name", session.game.displayName)
                put("full_display_name", session.game.fullDisplayName)
                put("game_night_title", sessionsState.nights[session.nightId]?.title.orEmpty())
            }
        }))
    }
}
