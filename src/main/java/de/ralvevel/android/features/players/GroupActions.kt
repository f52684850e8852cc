/*
 * Turns group-card buttons into click handlers. Rename and edit-members only set a shared target
 * state that a dialog watches; remove, leave and accept launch a coroutine in the given scope.
 * Leave and accept pass their loading, error, settings, resources, groups and message states to
 * applyGroups with a request lambda that takes the base URL, and remove hands the same states to
 * launchDeleteGroup. The remaining helpers read, replace and toggle the player-id set chosen while
 * creating a group.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card action: opens the rename dialog (target) for the group. */
internal fun groupRenameAction(
    group: PlayerGroup,
    target: MutableState<PlayerGroup?>,
): () -> Unit = { target.value = group }

/** Card action: opens the dialog that renames the group and sets its members (target). */
internal fun groupEditMembersAction(
    group: PlayerGroup,
    target: MutableState<PlayerGroup?>,
): () -> Unit = { target.value = group }

/** Card action: deletes the group. */
internal fun groupRemoveAction(
    coroutineScope: CoroutineScope,
    group: PlayerGroup,
    isLoadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groupsState: MutableState<PlayerGroupsPayload?>,
    messageState: MutableState<String?>,
): () -> Unit = {
    launchDeleteGroup(coroutineScope, group, isLoadingState, errorState, appSettings, resources, groupsState, messageState)
}

/** Card action: declines the invitation to the group, or leaves a group already joined. */
internal fun groupLeaveAction(
    coroutineScope: CoroutineScope,
    group: PlayerGroup,
    isLoadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groupsState: MutableState<PlayerGroupsPayload?>,
    messageState: MutableState<String?>,
): () -> Unit = {
    val action = if (group.viewerStatus == "pending") "decline" else "leave"
    coroutineScope.launch {
        // The action is chosen when the handler is built: viewerStatus "pending" sends "decline",
        // and any other status, for example a joined member, sends "leave".
        applyGroups(isLoadingState, errorState, appSettings, resources, groupsState, messageState) { baseUrl ->
            RalveVelApi.shared.updatePlayerGroupAction(baseUrl, group.id, action)
        }
    }
}

/** Card action: accepts the invitation to the group. */
internal fun groupAcceptAction(
    coroutineScope: CoroutineScope,
    group: PlayerGroup,
    isLoadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groupsState: MutableState<PlayerGroupsPayload?>,
    messageState: MutableState<String?>,
): () -> Unit = {
    coroutineScope.launch {
        // Always sends "accept", whatever the group's current viewerStatus is.
        applyGroups(isLoadingState, errorState, appSettings, resources, groupsState, messageState) { baseUrl ->
            RalveVelApi.shared.updatePlayerGroupAction(baseUrl, group.id, "accept")
        }
    }
}

/** Renames the group for everyone and sets its members to ids. */
internal suspend fun renameGroupWithIdsRequest(baseUrl: String, group: PlayerGroup, name: String, ids: Set<Int>): PlayerGroupsPayload =
    RalveVelApi.shared.updatePlayerGroup(baseUrl = baseUrl, groupId = group.id, name = name, playerIds = ids.toList())

/**
 * Returns the current selection; the set is read-only, so callers change it through the setter or
 * toggled.
 */
internal fun groupCreateSelectedIds(selectedIds: MutableState<Set<Int>>): Set<Int> = selectedIds.value

internal fun setGroupCreateSelectedIds(selectedIds: MutableState<Set<Int>>, ids: Set<Int>) {
    // Replaces the whole set with a new value, which is what makes Compose notice the change. With
    // toggled, {1, 2}.toggled(2) gives {1} and {1, 2}.toggled(3) gives {1, 2, 3}, and the result
    // is stored here.
    selectedIds.value = ids
}

/** The set with id added, or without it when it was in. */
internal fun Set<Int>.toggled(id: Int): Set<Int> = if (id in this) this - id else this + id
