/*
 * Suspending step that cancels one friend request by handing applyFriends a
 * CancelFriendRequestCall for it, together with the screen's state holders. applyFriends then
 * decides how loading, errors, the friends payload and the message are updated.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

internal class CancelFriendRequestFlow(
    private val request: FriendRequest,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val settings: AppSettings,
    private val resources: Resources,
    private val friends: MutableState<FriendsPayload?>,
    private val message: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // CancelFriendRequestCall only needs the request, and whatever string applyFriends passes
        // to it is used as the base URL.
        applyFriends(
            isLoading = isLoading,
            error = error,
            appSettings = settings,
            resources = resources,
            action = CancelFriendRequestCall(request),
            friends = friends,
            message = message
        )
    }
}
