/*
 * Wraps one email as a suspend function from a base URL to a FriendsPayload. The shared
 * RalveVelApi requestFriend call supplies the result, so the caller provides only the URL.
 */
package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendsPayload

internal class RequestFriendCall(
    private val email: String,
) : suspend (String) -> FriendsPayload {
    /**
     * Only the email identifies who is asked.
     */
    override suspend operator fun invoke(baseUrl: String): FriendsPayload {
        return RalveVelApi.shared.requestFriend(
            baseUrl = baseUrl,
            email = email,
        )
    }
}
