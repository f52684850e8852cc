/*
 * Turns accepting one friend request into a fire-and-forget job. Each call launches a coroutine in
 * the given scope. That coroutine builds an AcceptFriendRequestCoroutine from the same request and
 * Compose state holders, so the caller returns at once while those states get whatever the job
 * writes.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptFriendRequestAction(
    private val coroutineScope: CoroutineScope,
    private val request: FriendRequest,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val friendsState: MutableState<FriendsPayload?>,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The launched job's own scope is passed as the argument. invoke returns before the
        // request completes.
        coroutineScope.launch {
            AcceptFriendRequestCoroutine(
                request = request,
                isLoadingState = isLoadingState,
                errorState = errorState,
                appSettings = appSettings,
                resources = resources,
                friendsState = friendsState,
                messageState = messageState
            ).invoke(this)
        }
    }
}
