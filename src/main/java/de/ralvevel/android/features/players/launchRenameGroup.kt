/*
 * Starts a group rename from code that cannot suspend by launching renameGroupApply in the given
 * scope, passing the new name and the shared state holders through unchanged.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchRenameGroup(
    scope: CoroutineScope,
    group: PlayerGroup,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groups: MutableState<PlayerGroupsPayload?>,
    message: MutableState<String?>,
    name: String
) {
    // launch returns before the rename request runs; the Job is dropped, so the work can be
    // cancelled only through scope.
    scope.launch {
        renameGroupApply(
            group = group,
            name = name,
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            resources = resources,
            groups = groups,
            message = message
        )
    }
}
