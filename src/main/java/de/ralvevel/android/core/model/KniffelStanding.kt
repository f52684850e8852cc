/*
 * Serializable standing row giving a player's total and rank; the player's id uses the player_id
 * key.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KniffelStanding(
    @SerialName("player_id") val playerId: Long,
    val total: Int,
    val rank: Int,
)
