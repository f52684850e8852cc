/*
 * Holds a serializable record of one game night with its player, game, winner and standing lists
 * plus summary counts, read from and written to snake_case keys through SerialName.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only night has no default, so decoding fails without it. Absent keys for the other properties
 * become empty lists, zero counts or an empty winnerNames. Standings alone defaults to null, so an
 * absent standings key stays distinguishable from an empty list.
 */
@Serializable
data class GameNightAwardPayload(
    val night: GameNight,
    val players: List<GameNightAwardPlayer> = emptyList(),
    val games: List<GameNightAwardGame> = emptyList(),
    val winners: List<GameNightAwardWinner> = emptyList(),
    val standings: List<GameNightAwardStanding>? = null,
    @SerialName("viewer_role") val viewerRole: String? = null,
    @SerialName("current_player_id") val currentPlayerId: Int? = null,
    @SerialName("winner_names") val winnerNames: String = "",
    @SerialName("top_wins") val topWins: Int = 0,
    @SerialName("sessions_total") val sessionsTotal: Int = 0,
    @SerialName("active_sessions") val activeSessions: Int = 0,
    @SerialName("decided_sessions") val decidedSessions: Int = 0,
    @SerialName("participant_count") val participantCount: Int = 0,
    @SerialName("duration_text") val durationText: String? = null,
)
