/*
 * Turns an unlink action on a friend into a launched coroutine. Invoking it starts
 * UnlinkFriendFlow on the given scope with the shared loading, error, friends and message states.
 * The callback itself returns immediately, so callers see the outcome only through those states.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnlinkFriendClick(
    private val scope: CoroutineScope,
    private val friend: FriendUser,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val settings: AppSettings,
    private val resources: Resources,
    private val friends: MutableState<FriendsPayload?>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Each invocation launches its own coroutine, so two quick calls run two flows.
        scope.launch {
            UnlinkFriendFlow(
                friend = friend,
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
