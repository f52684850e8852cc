/*
 * Serializable leadership-transfer candidate with a player id and name; linked_user_id may be
 * absent or null, both giving null.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TeamLeadershipCandidate(
    @SerialName("player_id") val playerId: Int,
    val name: String,
    @SerialName("linked_user_id") val linkedUserId: Int? = null,
)
