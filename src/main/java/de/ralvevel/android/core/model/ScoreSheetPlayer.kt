/*
 * Carries one player's per-key scores, values and totals, plus fill counts, decoded through
 * kotlinx.serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScoreSheetPlayer(
    @SerialName("player_id") val playerId: Int,
    val scores: Map<String, Int> = emptyMap(),
    val values: Map<String, Int> = emptyMap(),
    val totals: Map<String, Int> = emptyMap(),
    val filled: Int = 0,
    @SerialName("total_categories") val totalCategories: Int = 0,
)
