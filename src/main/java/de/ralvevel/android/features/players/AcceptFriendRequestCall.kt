package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload

internal class AcceptFriendRequestCall(
    private val request: FriendRequest
) : suspend (String) -> FriendsPayload {
    /**
     * Two tokens: the first argument is the caller's, request.token names the request, and
     * "accept" selects the action.
     */
    override suspend fun invoke(token: String): FriendsPayload = RalveVelApi.shared.updateFriendRequest(token, request.token, "accept")
}
