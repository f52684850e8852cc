/*
 * Carries a game night, read from the key "game_night", plus an optional session that stays null
 * when missing.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameNightCreatePayload(
    @SerialName("game_night") val gameNight: GameNight,
    val session: StartedSession? = null,
)
