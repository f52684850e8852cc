/*
 * Serializable model pairing one game night with its moments; absent moments or sessions_analyzed
 * keys decode as an empty list and zero.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameNightMomentsPayload(
    @SerialName("game_night")
    val gameNight: GameNight,
    val moments: List<GameNightMoment> = emptyList(),
    @SerialName("sessions_analyzed")
    val sessionsAnalyzed: Int = 0,
)
