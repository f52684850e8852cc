/*
 * Lets code that cannot suspend rename a group with a set of int ids by launching
 * renameGroupWithIdsApply in the given scope; the name, ids and state holders pass through
 * unchanged.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchRenameGroupWithIds(
    scope: CoroutineScope,
    group: PlayerGroup,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groups: MutableState<PlayerGroupsPayload?>,
    message: MutableState<String?>,
    name: String,
    ids: Set<Int>
) {
    // Returns before the request runs and discards the Job; an empty ids set is passed on as is,
    // since nothing here checks it.
    scope.launch {
        renameGroupWithIdsApply(
            group = group,
            name = name,
            ids = ids,
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            resources = resources,
            groups = groups,
            message = message
        )
    }
}
