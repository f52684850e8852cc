/*
 * Carries a game night, read from the key "game_night", with its players, which default to an
 * empty list when the key is missing.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameNightDetailPayload(
    @SerialName("game_night") val gameNight: GameNight,
    val players: List<Player> = emptyList(),
)
