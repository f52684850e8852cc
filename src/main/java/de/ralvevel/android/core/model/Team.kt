/*
 * Models one team as serialized with kotlinx.serialization, mapping snake_case keys such as
 * session_id to camelCase properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from input; members and membersCount are set
 * independently.
 */
@Serializable
data class Team(
    val id: Int,
    @SerialName("session_id") val sessionId: Int,
    val name: String,
    val color: String = "#f08a4b",
    val emoji: String = "",
    val image: String? = null,
    @SerialName("total_points") val totalPoints: Int = 0,
    @SerialName("members_count") val membersCount: Int = 0,
    val members: List<Player> = emptyList(),
)
