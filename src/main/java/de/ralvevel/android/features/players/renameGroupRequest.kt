package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload

/**
 * value is the base URL. Of the group, only its id is sent.
 */
internal suspend fun renameGroupRequest(value: String, group: PlayerGroup, name: String): PlayerGroupsPayload =
    RalveVelApi.shared.renamePlayerGroupForMe(
        baseUrl = value,
        groupId = group.id,
        name = name
    )
