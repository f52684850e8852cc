/*
 * Pairs next phase with penalty total; neither field has a default, so decoding requires both
 * snake_case keys.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhaseJournalPlayer(
    @SerialName("next_phase") val nextPhase: Int,
    @SerialName("penalty_total") val penaltyTotal: Long
)
