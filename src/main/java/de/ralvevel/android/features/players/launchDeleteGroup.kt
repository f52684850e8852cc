/*
 * Starts a group deletion from code that cannot suspend: it launches deleteGroupApply in the
 * caller's scope and passes every argument through unchanged.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchDeleteGroup(
    scope: CoroutineScope,
    group: PlayerGroup,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groups: MutableState<PlayerGroupsPayload?>,
    message: MutableState<String?>
) {
    // Returns at once and discards the Job, so the caller can cancel this work only by cancelling
    // scope; repeated calls start separate coroutines.
    scope.launch {
        deleteGroupApply(
            group = group,
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            resources = resources,
            groups = groups,
            message = message
        )
    }
}
