/*
 * Kotlinx-serializable friend request; expiresAt maps the JSON key expires_at and is null when
 * that key is absent.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val id: Int,
    val token: String,
    val direction: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    val user: FriendUser,
)
