/*
 * Holds aggregate totals and an average, decoded by kotlinx.serialization from snake_case keys.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding an empty JSON object yields all zeros instead of
 * failing on missing keys.
 */
@Serializable
data class StatsSummary(
    @SerialName("sessions_total") val sessionsTotal: Int = 0,
    @SerialName("games_played") val gamesPlayed: Int = 0,
    @SerialName("players_total") val playersTotal: Int = 0,
    @SerialName("scores_total") val scoresTotal: Int = 0,
    @SerialName("average_points") val averagePoints: Double = 0.0
)
