/*
 * Turns a cancel action on a friend request into a fire-and-forget coroutine. Invoking it launches
 * on the given scope and runs CancelFriendRequestFlow, handing it the shared loading, error,
 * friends and message states. The callback returns at once, and results arrive only through those
 * states.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelFriendRequestClick(
    private val scope: CoroutineScope,
    private val request: FriendRequest,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val settings: AppSettings,
    private val resources: Resources,
    private val friends: MutableState<FriendsPayload?>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Each invocation starts its own coroutine, so two quick calls run two flows.
        scope.launch {
            CancelFriendRequestFlow(
                request = request,
                isLoading = isLoading,
                error = error,
                settings = settings,
                resources = resources,
                friends = friends,
                message = message
            ).invoke(this)
        }
    }
}
