/*
 * Runs the rejection of one friend request through applyFriends. It passes along the loading,
 * error, friends and message holders together with the settings and resources. The submitter adds
 * no logic of its own: RejectFriendRequestCall wraps the request as the action, and applyFriends
 * handles the holders however it does.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Bundles one friend request with the screen state holders it updates, which are shared by
 * reference, not copied.
 */
internal class RejectFriendRequestSubmitter(
    private val request: FriendRequest,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val friends: MutableState<FriendsPayload?>,
    private val message: MutableState<String?>,
) {
    /**
     * Must run in a coroutine; suspends until applyFriends returns, with the request's rejection
     * (RejectFriendRequestCall) as its action.
     */
    suspend fun submit() {
        // Each submit builds a fresh call object around the same request.
        applyFriends(
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            resources = resources,
            friends = friends,
            message = message,
            action = RejectFriendRequestCall(request),
        )
    }
}
