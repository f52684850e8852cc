/*
 * Renames one player group by handing applyGroups the state holders and a lambda that calls
 * renameGroupRequest with the supplied base URL, the group and the new name.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun renameGroupApply(
    group: PlayerGroup,
    name: String,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groups: MutableState<PlayerGroupsPayload?>,
    message: MutableState<String?>
) {
    // name reaches the request unchanged; nothing at this level trims it or rejects a blank value.
    applyGroups(
        isLoading = isLoading,
        error = error,
        appSettings = appSettings,
        resources = resources,
        groups = groups,
        message = message
    ) { baseUrl ->
        renameGroupRequest(
            baseUrl = baseUrl,
            group = group,
            name = name
        )
    }
}
