package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload

internal class AcceptFriendRequestCall(
    private val request: FriendRequest
) : suspend (String) -> FriendsPayload {
    /**
     * The argument is the base URL, request.token names the request, and "accept" selects the
     * action.
     */
    override suspend fun invoke(baseUrl: String): FriendsPayload = RalveVelApi.shared.updateFriendRequest(baseUrl, request.token, "accept")
}
