/*
 * Holds a player's aggregate counts of sessions, games, points, scores and wins, decoded from
 * snake_case serialized keys.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every count defaults to 0, so a missing key decodes as zero instead of failing.
 */
@Serializable
data class PlayerSummary(
    @SerialName("sessions_total") val sessionsTotal: Int = 0,
    @SerialName("active_sessions_total") val activeSessionsTotal: Int = 0,
    @SerialName("archived_sessions_total") val archivedSessionsTotal: Int = 0,
    @SerialName("games_total") val gamesTotal: Int = 0,
    @SerialName("points_total") val pointsTotal: Int = 0,
    @SerialName("scores_total") val scoresTotal: Int = 0,
    @SerialName("wins_total") val winsTotal: Int = 0,
)
