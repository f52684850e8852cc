/*
 * Serializable wrapper for a game_nights list; an absent key decodes as an empty list.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameNightsPayload(
    @SerialName("game_nights")
    val gameNights: List<GameNight> = emptyList(),
)
