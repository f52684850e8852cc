/*
 * Connects accepting a friend request to the shared applyFriends helper. It passes the loading,
 * error, friends and message states, the settings and resources, and an AcceptFriendRequestCall as
 * the action, which maps a base URL to a FriendsPayload.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

internal class AcceptFriendRequestCoroutine(
    private val request: FriendRequest,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val friendsState: MutableState<FriendsPayload?>,
    private val messageState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until applyFriends returns, so a launching job ends together with the request
     * handling.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        applyFriends(
            isLoading = isLoadingState,
            error = errorState,
            appSettings = appSettings,
            resources = resources,
            friends = friendsState,
            message = messageState,
            action = AcceptFriendRequestCall(request)
        )
    }
}
