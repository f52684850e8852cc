/*
 * Serializable group of four counts, each falling back to zero when absent from decoded input.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CompetitionSummary(
    val players: Int = 0,
    val games: Int = 0,
    val sessions: Int = 0,
    val decided: Int = 0,
)
