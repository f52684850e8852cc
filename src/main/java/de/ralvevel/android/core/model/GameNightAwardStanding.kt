/*
 * One player's entry in a game-night award ranking, serialized with kotlinx.serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to zero, false or null defaults; three properties use snake_case serial
 * names.
 */
@Serializable
data class GameNightAwardStanding(
    val id: Int,
    @SerialName("player_id") val playerId: Int,
    val name: String,
    val image: String? = null,
    @SerialName("linked_user_id") val linkedUserId: Int? = null,
    val wins: Int = 0,
    val rank: Int = 0,
    @SerialName("is_current_user") val isCurrentUser: Boolean = false,
)
