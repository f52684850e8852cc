/*
 * Serializable per-player round input; @SerialName maps the JSON keys phase_completed and
 * penalty_points onto the camelCase Kotlin properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhaseRoundPlayerInput(
    @SerialName("phase_completed") val phaseCompleted: Boolean,
    @SerialName("penalty_points") val penaltyPoints: Int
)
