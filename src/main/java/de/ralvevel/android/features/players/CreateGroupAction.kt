/*
 * Creates a player group from a name and a set of player ids, and hands the loading, error, group
 * and message states to applyGroups along with the request to run.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.service.AppSettings

internal class CreateGroupAction(
    private val name: String,
    private val ids: Set<Int>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val groups: MutableState<PlayerGroupsPayload?>,
    private val message: MutableState<String?>,
) {
    /**
     * The id set becomes a list for the API call, and the lambda receives baseUrl from
     * applyGroups, so the request runs only when applyGroups invokes it.
     */
    suspend fun run() = applyGroups(isLoading, error, appSettings, resources, groups, message) { baseUrl ->
        RalveVelApi.shared.createPlayerGroup(baseUrl, name, ids.toList())
    }
}
