package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aggregated admin KPIs. */
@Serializable
data class AdminSummary(
    @SerialName("users_total") val usersTotal: Int = 0,
    @SerialName("users_verified") val usersVerified: Int = 0,
    @SerialName("users_admin") val usersAdmin: Int = 0,
    @SerialName("friend_links_verified") val friendLinksVerified: Int = 0,
    @SerialName("friend_requests_open") val friendRequestsOpen: Int = 0,
    @SerialName("games_total") val gamesTotal: Int = 0,
    @SerialName("games_active") val gamesActive: Int = 0,
    @SerialName("games_uncategorized") val gamesUncategorized: Int = 0,
    @SerialName("sessions_active") val sessionsActive: Int = 0,
    @SerialName("sessions_24h") val sessions24h: Int = 0,
    @SerialName("cache_entries") val cacheEntries: Int = 0,
)
