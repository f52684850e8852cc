/*
 * Models one numbered round with optional start and starter data, its RoundScore entries and an
 * optional flip7 value.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and round_number; any other missing key becomes null or an empty list.
 */
@Serializable
data class ScoreRound(
    val id: Int,
    @SerialName("round_number") val roundNumber: Int,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("starter_player_id") val starterPlayerId: Int? = null,
    @SerialName("starter_player_name") val starterPlayerName: String? = null,
    val scores: List<RoundScore> = emptyList(),
    val flip7: Flip7RoundDetail? = null,
)
