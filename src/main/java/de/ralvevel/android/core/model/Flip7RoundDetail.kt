/*
 * Holds one round's ruleset, end reason and per-player results, read from snake_case JSON keys via
 * kotlinx.serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The flip7 player id is nullable, so a JSON null decodes without error.
 */
@Serializable
data class Flip7RoundDetail(
    val ruleset: String,
    @SerialName("round_end_reason") val roundEndReason: String,
    @SerialName("flip7_player_id") val flip7PlayerId: Int?,
    val players: List<Flip7PlayerResult>,
)
