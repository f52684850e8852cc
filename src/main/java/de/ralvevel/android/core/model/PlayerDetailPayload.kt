/*
 * Bundles one player with a summary, top games and play sessions as one serializable record.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only player is required when decoding; missing fields take the defaults below.
 */
@Serializable
data class PlayerDetailPayload(
    val player: Player,
    val summary: PlayerSummary = PlayerSummary(),
    @SerialName("top_games")
    val topGames: List<PlayerTopGame> = emptyList(),
    val sessions: List<PlaySession> = emptyList(),
)
