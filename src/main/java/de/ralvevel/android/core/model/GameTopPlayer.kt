/*
 * Holds one player's id, name and totals, read and written through kotlinx serialization under
 * snake_case keys.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing total keys decode as zero, but id and name must be present.
 */
@Serializable
data class GameTopPlayer(
    val id: Int,
    val name: String,
    @SerialName("sessions_total") val sessionsTotal: Int = 0,
    @SerialName("wins_total")     val winsTotal: Int = 0,
    @SerialName("points_total")   val pointsTotal: Int = 0,
)
