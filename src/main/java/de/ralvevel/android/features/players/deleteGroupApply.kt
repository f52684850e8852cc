/*
 * Deletes one player group by handing applyGroups the screen's state holders and a lambda that
 * calls deleteGroupRequest with the base URL it is given.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Suspends until applyGroups returns; launchDeleteGroup wraps it for callers that cannot suspend.
 */
internal suspend fun deleteGroupApply(
    group: PlayerGroup,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groups: MutableState<PlayerGroupsPayload?>,
    message: MutableState<String?>
) {
    applyGroups(
        isLoading = isLoading,
        error = error,
        appSettings = appSettings,
        resources = resources,
        groups = groups,
        message = message
    ) { baseUrl ->
        deleteGroupRequest(
            baseUrl = baseUrl,
            group = group
        )
    }
}
