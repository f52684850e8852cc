/*
 * Suspending step that removes one friend by passing an UnlinkFriendCall for that friend to
 * applyFriends, along with the settings, resources and state holders. applyFriends decides how
 * loading, errors, the friends payload and the message are updated.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

internal class UnlinkFriendFlow(
    private val friend: FriendUser,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val settings: AppSettings,
    private val resources: Resources,
    private val friends: MutableState<FriendsPayload?>,
    private val message: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // UnlinkFriendCall identifies the friend only by friend.id, and the string argument it
        // receives serves as the base URL.
        applyFriends(
            isLoading = isLoading,
            error = error,
            appSettings = settings,
            resources = resources,
            action = UnlinkFriendCall(friend),
            friends = friends,
            message = message
        )
    }
}
