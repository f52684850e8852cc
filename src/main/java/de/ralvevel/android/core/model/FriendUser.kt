package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A linked friend account, or the other side of a friend request.
 */
@Serializable
data class FriendUser(
    val id: Int,
    val name: String,
    val email: String? = null,
    @SerialName("profile_image") val profileImage: String? = null,
)
