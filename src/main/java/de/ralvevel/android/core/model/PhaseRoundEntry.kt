/*
 * Serializable round record: the JSON key out_player_id holds one player id, and players maps
 * integer player ids to each player's input.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhaseRoundEntry(
    @SerialName("out_player_id") val outPlayerId: Int,
    val players: Map<Int, PhaseRoundPlayerInput>
)
