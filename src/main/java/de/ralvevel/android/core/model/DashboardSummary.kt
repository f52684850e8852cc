/*
 * Carries a set of dashboard counts that kotlinx.serialization decodes from and encodes to
 * snake_case JSON keys.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each count defaults to 0, so JSON missing any of these keys still decodes, and that count reads
 * as zero.
 */
@Serializable
data class DashboardSummary(
    @SerialName("games_total") val gamesTotal: Int = 0,
    @SerialName("players_total") val playersTotal: Int = 0,
    @SerialName("friends_total") val friendsTotal: Int = 0,
    @SerialName("owned_total") val ownedTotal: Int = 0,
    @SerialName("wishlist_total") val wishlistTotal: Int = 0,
    @SerialName("hidden_total") val hiddenTotal: Int = 0,
    @SerialName("active_nights_total") val activeNightsTotal: Int = 0,
    @SerialName("live_sessions_total") val liveSessionsTotal: Int = 0,
)
