/*
 * Carries aggregate game statistics decoded from JSON with kotlinx.serialization; since every
 * property has a default, absent keys give zero counts, a 0.0 average and null high and low
 * scores.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameSummary(
    @SerialName("sessions_total")
    val sessionsTotal: Int = 0,
    @SerialName("active_sessions_total")
    val activeSessionsTotal: Int = 0,
    @SerialName("archived_sessions_total")
    val archivedSessionsTotal: Int = 0,
    @SerialName("players_total")
    val playersTotal: Int = 0,
    @SerialName("scores_total")
    val scoresTotal: Int = 0,
    @SerialName("average_points")
    val averagePoints: Double = 0.0,
    @SerialName("high_score")
    val highScore: Int? = null,
    @SerialName("low_score")
    val lowScore: Int? = null
)
