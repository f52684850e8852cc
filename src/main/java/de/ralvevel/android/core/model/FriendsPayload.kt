package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

/**
 * Friends and open friend requests (incoming and outgoing, told apart by direction).
 */
@Serializable
data class FriendsPayload(
    val friends: List<FriendUser> = emptyList(),
    val requests: List<FriendRequest> = emptyList(),
    val message: String? = null,
)
