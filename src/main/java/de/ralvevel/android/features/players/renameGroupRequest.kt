package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupsPayload

/**
 * Of the group, only its id is sent.
 */
internal suspend fun renameGroupRequest(baseUrl: String, group: PlayerGroup, name: String): PlayerGroupsPayload =
    RalveVelApi.shared.renamePlayerGroupForMe(
        baseUrl = baseUrl,
        groupId = group.id,
        name = name
    )
