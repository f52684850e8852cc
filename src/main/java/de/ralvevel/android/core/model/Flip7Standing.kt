package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Leaderboard entry for a player: total score and rank. */
@Serializable
data class Flip7Standing(
    @SerialName("player_id") val playerId: Int,
    val total: Long,
    val rank: Int,
)
