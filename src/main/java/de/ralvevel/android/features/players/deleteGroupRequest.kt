package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload

/**
 * value is the base URL. The group is identified only by its id.
 */
internal suspend fun deleteGroupRequest(value: String, group: PlayerGroup): PlayerGroupsPayload =
    RalveVelApi.shared.deletePlayerGroup(baseUrl = value, groupId = group.id)
