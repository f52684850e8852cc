/*
 * Carries one player's round result, mapped to snake_case JSON keys through kotlinx.serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only playerId and playerName must be present when decoding; a missing points becomes 0,
 * is_finisher becomes false, and the other fields become null.
 */
@Serializable
data class RoundScore(
    @SerialName("player_id") val playerId: Int,
    @SerialName("player_name") val playerName: String,
    @SerialName("points") val points: Int = 0,
    @SerialName("bid") val bid: Int? = null,
    @SerialName("tricks") val tricks: Int? = null,
    @SerialName("raw_points") val rawPoints: Int? = null,
    @SerialName("adjusted_points") val adjustedPoints: Int? = null,
    @SerialName("is_finisher") val isFinisher: Boolean = false,
)
