/*
 * Holds one team session record decoded from or encoded to JSON, with snake_case keys mapped onto
 * camelCase properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if a key without a default is missing; an absent displayName decodes as null,
 * active as false and both counts as 0.
 */
@Serializable
data class TeamSession(
    val id: Int,
    @SerialName("game_id") val gameId: Int,
    @SerialName("game_night_id") val gameNightId: Int,
    @SerialName("game_name") val gameName: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("game_night_title") val gameNightTitle: String,
    @SerialName("session_code") val sessionCode: String,
    val active: Boolean = false,
    @SerialName("players_count") val playersCount: Int = 0,
    @SerialName("teams_count") val teamsCount: Int = 0,
)
