package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload

internal class UnlinkFriendCall(
    private val friend: FriendUser
) : suspend (String) -> FriendsPayload {
    override suspend fun invoke(baseUrl: String): FriendsPayload {
        // The friend is identified by friend.id; the first argument is the base URL passed to invoke.
        return RalveVelApi.shared.unlinkFriend(baseUrl, friend.id)
    }
}
