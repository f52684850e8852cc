/*
 * Holds a player record for kotlinx.serialization, mapping two properties to snake_case keys in
 * the serialized form.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id and name has a default, so input without those keys still decodes.
 */
@Serializable
data class Player(
    val id: Int,
    val name: String,
    val email: String? = null,
    val image: String? = null,
    @SerialName("linked_user_id") val linkedUserId: Int? = null,
    @SerialName("is_current_user") val isCurrentUser: Boolean = false,
)
