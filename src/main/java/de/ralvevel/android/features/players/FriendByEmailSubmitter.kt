/*
 * Keeps one email address and the screen's shared states so that a friend request can be sent
 * later by calling submit from a coroutine. submit passes every state to applyFriends with a
 * RequestFriendCall, a suspend function that takes a base URL and returns a FriendsPayload.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings

internal class FriendByEmailSubmitter(
    private val email: String,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val friends: MutableState<FriendsPayload?>,
    private val message: MutableState<String?>,
) {
    suspend fun submit() {
        applyFriends(
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            resources = resources,
            friends = friends,
            message = message,
            action = RequestFriendCall(email = email),
        )
    }
}
