/*
 * Models one game-night moment for kotlinx serialization, mapping the snake_case player, game and
 * session keys to properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required: absent text fields decode as empty strings, and absent ids or value decode
 * as null.
 */
@Serializable
data class GameNightMoment(
    val id: String,
    val type: String = "",
    val title: String = "",
    val text: String = "",
    val icon: String = "",
    val tone: String = "",
    @SerialName("player_id") val playerId: Int? = null,
    @SerialName("game_id") val gameId: Int? = null,
    @SerialName("session_id") val sessionId: Int? = null,
    val value: Int? = null,
)
