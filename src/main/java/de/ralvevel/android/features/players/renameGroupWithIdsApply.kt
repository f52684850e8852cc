/*
 * Follows the same flow as renameGroupApply, but also sends the ids set through
 * renameGroupWithIdsRequest.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun renameGroupWithIdsApply(
    group: PlayerGroup,
    name: String,
    ids: Set<Int>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groups: MutableState<PlayerGroupsPayload?>,
    message: MutableState<String?>
) {
    // Arguments are positional, so their order decides which value lands where; error and message
    // are both MutableState<String?>, so the types alone would not catch a swap.
    applyGroups(isLoading, error, appSettings, resources, groups, message) { baseUrl ->
        renameGroupWithIdsRequest(baseUrl, group, name, ids)
    }
}
