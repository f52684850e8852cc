/*
 * Decodes one game entry from snake_case JSON keys using kotlinx.serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only gameId and gameName must be present; absent display names become null and absent totals
 * become 0.
 */
@Serializable
data class PlayerTopGame(
    @SerialName("game_id") val gameId: Int,
    @SerialName("game_name") val gameName: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_display_name") val fullDisplayName: String? = null,
    @SerialName("sessions_total") val sessionsTotal: Int = 0,
    @SerialName("points_total") val pointsTotal: Int = 0,
)
