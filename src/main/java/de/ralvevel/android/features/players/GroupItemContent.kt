package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

/** Renders one card of the player groups list. */
internal class GroupItemContent(
    private val items: List<PlayerGroup>,
    private val coroutineScope: CoroutineScope,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val playersState: MutableState<PlayersPayload?>,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val groupsState: MutableState<PlayerGroupsPayload?>,
    private val messageState: MutableState<String?>,
    private val renamingGroup: MutableState<PlayerGroup?>,
    private val editingGroup: MutableState<PlayerGroup?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        val payload = playersState.value
        val players = payload?.players ?: emptyList()
        val isLoading = isLoadingState.value
        val onRename = remember(coroutineScope, appSettings, resources, group) {
            groupRenameAction(
                group = group,
                target = renamingGroup,
            )
        }
        val onEditMembers = remember(coroutineScope, appSettings, resources, group) {
            groupEditMembersAction(
                group = group,
                target = editingGroup,
            )
        }
        val onRemoveGroup = remember(coroutineScope, appSettings, resources, group) {
            groupRemoveAction(
                coroutineScope = coroutineScope,
                group = group,
                isLoadingState = isLoadingState,
                errorState = errorState,
                appSettings = appSettings,
                resources = resources,
                groupsState = groupsState,
                messageState = messageState,
            )
        }
        val onLeave = remember(coroutineScope, appSettings, resources, group) {
            groupLeaveAction(
                coroutineScope = coroutineScope,
                group = group,
                isLoadingState = isLoadingState,
                errorState = errorState,
                appSettings = appSettings,
                resources = resources,
                groupsState = groupsState,
                messageState = messageState,
            )
        }
        val onAccept = remember(coroutineScope, appSettings, resources, group) {
            groupAcceptAction(
                coroutineScope = coroutineScope,
                group = group,
                isLoadingState = isLoadingState,
                errorState = errorState,
                appSettings = appSettings,
                resources = resources,
                groupsState = groupsState,
                messageState = messageState,
            )
        }
        GroupCard(
            group = group,
            players = players,
            isLoading = isLoading,
            onRename = onRename,
            onEditMembers = onEditMembers,
            onRemoveGroup = onRemoveGroup,
            onLeave = onLeave,
            onAccept = onAccept,
        )
    }
}
