/*
 * Holds one player's scoring record for a round, serialized through kotlinx.serialization with
 * snake_case JSON keys such as player_id, number_cards and double_numbers.
 */
package de.ralvevel.android.core.scoring

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Flip7PlayerEntry(
    @SerialName("player_id") val playerId: Int,
    val outcome: String,
    @SerialName("number_cards") val numberCards: List<Int>,
    @SerialName("plus_cards") val plusCards: List<Int>,
    @SerialName("double_numbers") val doubleNumbers: Boolean,
)
