/*
 * Holds team data decoded from JSON by kotlinx.serialization, mapping snake_case keys onto
 * properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key becomes an empty list or a default TeamLeadership
 * instead of a decoding error.
 */
@Serializable
data class TeamsPayload(
    @SerialName("team_sessions") val teamSessions: List<TeamSession> = emptyList(),
    @SerialName("teams") val teams: List<Team> = emptyList(),
    @SerialName("players") val players: List<Player> = emptyList(),
    @SerialName("leadership") val leadership: TeamLeadership = TeamLeadership(),
)
