package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload

/**
 * The first argument is the base URL passed to invoke; request.token names which friend request is
 * cancelled.
 */
internal class CancelFriendRequestCall(
    private val request: FriendRequest
) : suspend (String) -> FriendsPayload {
    override suspend fun invoke(baseUrl: String): FriendsPayload {
        return RalveVelApi.shared.updateFriendRequest(baseUrl, request.token, "cancel")
    }
}
