/*
 * Serializable player id and round number, carried under keys player_id and round_number.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KniffelNextTurn(@SerialName("player_id") val playerId: Long, @SerialName("round_number") val roundNumber: Int)
