/*
 * Serializable record of one round: a reason string for how it ended, a flip7 player id that may
 * be null, and a list of Flip7PlayerEntry records.
 */
package de.ralvevel.android.core.scoring

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Flip7RoundEntry(
    @SerialName("round_end_reason") val roundEndReason: String,
    @SerialName("flip7_player_id") val flip7PlayerId: Int?,
    val players: List<Flip7PlayerEntry>,
)
