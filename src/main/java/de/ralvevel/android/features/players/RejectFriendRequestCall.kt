/*
 * Mirrors the accept call but sends "reject" with request.token to updateFriendRequest, returning
 * the resulting FriendsPayload for a base URL.
 */
package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload

internal class RejectFriendRequestCall(
    private val request: FriendRequest
) : suspend (String) -> FriendsPayload {
    override suspend fun invoke(baseUrl: String): FriendsPayload = RalveVelApi.shared.updateFriendRequest(baseUrl, request.token, "reject")
}
