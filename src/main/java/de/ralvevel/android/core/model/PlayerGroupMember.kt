/*
 * Describes one player group member decoded from JSON, mapping snake_case keys onto properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults, so a member lacking status decodes as accepted and not the
 * current user.
 */
@Serializable
data class PlayerGroupMember(
    val id: Int,
    @SerialName("player_id") val playerId: Int,
    val name: String,
    val email: String? = null,
    val image: String? = null,
    @SerialName("linked_user_id") val linkedUserId: Int? = null,
    val status: String = "accepted",
    @SerialName("is_current_user") val isCurrentUser: Boolean = false,
)
