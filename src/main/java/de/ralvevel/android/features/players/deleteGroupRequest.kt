package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload

/**
 * The group is identified only by its id.
 */
internal suspend fun deleteGroupRequest(baseUrl: String, group: PlayerGroup): PlayerGroupsPayload =
    RalveVelApi.shared.deletePlayerGroup(baseUrl = baseUrl, groupId = group.id)
