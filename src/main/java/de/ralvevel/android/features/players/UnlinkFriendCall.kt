package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload

internal class UnlinkFriendCall(
    private val friend: FriendUser
) : suspend (String) -> FriendsPayload {
    override suspend fun invoke(token: String): FriendsPayload {
        // The friend is identified by friend.id; the first argument is the token passed to invoke.
        return RalveVelApi.shared.unlinkFriend(token, friend.id)
    }
}
