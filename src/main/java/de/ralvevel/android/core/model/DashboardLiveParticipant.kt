/*
 * Holds one participant in a dashboard live payload, decoded with kotlinx.serialization;
 * @SerialName maps the snake_case JSON keys to these properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only player_id has no default, so decoding fails without it; any other absent key falls back to
 * an empty name, null, or false.
 */
@Serializable
data class DashboardLiveParticipant(
    @SerialName("player_id")
    val playerId: Int,
    val name: String = "",
    @SerialName("local_name")
    val localName: String? = null,
    val email: String? = null,
    val image: String? = null,
    @SerialName("linked_user_id")
    val linkedUserId: Int? = null,
    @SerialName("is_linked_profile")
    val isLinkedProfile: Boolean = false,
    @SerialName("is_current_user")
    val isCurrentUser: Boolean = false,
    @SerialName("turn_order")
    val turnOrder: Int? = null
)
