/*
 * Carries one player's cup total decoded from JSON, keyed player_id, with rank null when absent.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsoleCupStanding(
    @SerialName("player_id") val playerId: Int,
    val total: Long,
    val rank: Int? = null,
)
