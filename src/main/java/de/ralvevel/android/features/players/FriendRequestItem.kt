/*
 * Renders one pending friend request in a lazy list as a FriendRequestRow and wires up its cancel,
 * report and block callbacks. Cancel builds a CancelFriendRequestClick that shares the caller's
 * loading, error, friends and message state. Report and block hand the request to the reporting or
 * blocking target state. Each callback is remembered, so recomposition reuses the same lambda
 * until its keys change.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.FriendRequestItem(
    items: List<FriendRequest>,
    index: Int,
    coroutineScope: CoroutineScope,
    appSettings: AppSettings,
    resources: Resources,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    friends: MutableState<FriendsPayload?>,
    message: MutableState<String?>,
    reportingTarget: MutableState<ModerationTarget?>,
    blockingTarget: MutableState<ModerationTarget?>,
) {
    // Throws if index is outside items, so callers must pass an index within the list.
    val request = items[index]
    FriendRequestRow(
        request,
        isLoading.value,
        null,
        null,
        remember(coroutineScope, appSettings, resources, request) {
            {
                // The action object is built inside the lambda, so each tap creates a fresh one.
                CancelFriendRequestClick(
                    scope = coroutineScope,
                    request = request,
                    isLoading = isLoading,
                    error = error,
                    settings = appSettings,
                    resources = resources,
                    friends = friends,
                    message = message,
                ).invoke()
            }
        },
        remember(request) {
            {
                ReportFriendRequestUser(request, reportingTarget).invoke()
            }
        },
        remember(request) {
            {
                BlockFriendRequestUser(request, blockingTarget).invoke()
            }
        },
    )
}
