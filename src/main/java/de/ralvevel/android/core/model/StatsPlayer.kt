/*
 * Holds one player's aggregate statistics, read through kotlinx.serialization with snake_case keys
 * mapped onto the Kotlin properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input must contain id and name, while absent counts, totals and averages decode as zero.
 */
@Serializable
data class StatsPlayer(
    val id: Int,
    val name: String,
    @SerialName("sessions_count") val sessionsCount: Int = 0,
    @SerialName("wins_count") val winsCount: Int = 0,
    @SerialName("points_total") val pointsTotal: Int = 0,
    @SerialName("average_points") val averagePoints: Double = 0.0,
)
