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

/** Renders one row of the pending friend requests list. */
internal class FriendRequestItemContent(
    private val items: List<FriendRequest>,
    private val coroutineScope: CoroutineScope,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val friendsState: MutableState<FriendsPayload?>,
    private val messageState: MutableState<String?>,
    private val reportingTargetState: MutableState<ModerationTarget?>,
    private val blockingTargetState: MutableState<ModerationTarget?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        val isLoading = isLoadingState.value
        val onAccept = remember(coroutineScope, appSettings, resources, request) {
            AcceptFriendRequestAction(
                coroutineScope = coroutineScope,
                request = request,
                isLoadingState = isLoadingState,
                errorState = errorState,
                appSettings = appSettings,
                resources = resources,
                friendsState = friendsState,
                messageState = messageState,
            )
        }
        val onDecline = remember(coroutineScope, appSettings, resources, request) {
            RejectFriendRequestAction(
                scope = coroutineScope,
                request = request,
                isLoading = isLoadingState,
                error = errorState,
                appSettings = appSettings,
                resources = resources,
                friends = friendsState,
                message = messageState,
            )
        }
        val onReport = remember(request) {
            ReportTargetAction(request = request, reportingTarget = reportingTargetState)
        }
        val onBlock = remember(request) {
            BlockTargetAction(request = request, blockingTarget = blockingTargetState)
        }
        FriendRequestRow(
            request,
            isLoading,
            onAccept,
            onDecline,
            null,
            onReport,
            onBlock,
        )
    }
}
