/*
 * Runs the rejection of one friend request as background work. The action keeps a coroutine scope,
 * the request and the screen's Compose state holders. When invoked, it passes them to a
 * RejectFriendRequestSubmitter inside a launched coroutine. The action keeps no mutable state of
 * its own, and every call shares the same holder objects.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Function-typed so it can be passed directly wherever a () -> Unit handler is expected.
 */
internal class RejectFriendRequestAction(
    private val scope: CoroutineScope,
    private val request: FriendRequest,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val friends: MutableState<FriendsPayload?>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; each call launches a fresh submitter in scope, and cancelling scope
        // cancels any submission still running.
        scope.launch {
            // A new submitter is built per call. Two quick calls therefore run two overlapping
            // submissions for the same request against the same holders.
            RejectFriendRequestSubmitter(
                request = request,
                isLoading = isLoading,
                error = error,
                appSettings = appSettings,
                resources = resources,
                friends = friends,
                message = message,
            ).submit()
        }
    }
}
