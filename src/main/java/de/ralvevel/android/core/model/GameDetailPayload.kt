/*
 * Decoded detail data for one game: the game itself plus its summary, top players and play
 * sessions.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only game must be present when decoding; a missing summary, top_players or sessions falls back
 * to its empty default.
 */
@Serializable
data class GameDetailPayload(
    val game: Game,
    val summary: GameSummary = GameSummary(),
    @SerialName("top_players")
    val topPlayers: List<GameTopPlayer> = emptyList(),
    val sessions: List<PlaySession> = emptyList()
)
