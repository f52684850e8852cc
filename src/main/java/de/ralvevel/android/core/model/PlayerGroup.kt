/*
 * Holds one player group decoded by kotlinx.serialization from snake_case JSON keys, along with
 * its members and accepted player ids.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults, so a payload with only id and name still decodes, with role
 * "member" and status "accepted".
 */
@Serializable
data class PlayerGroup(
    val id: Int,
    val name: String,
    @SerialName("default_name") val defaultName: String = "",
    @SerialName("viewer_role") val viewerRole: String = "member",
    @SerialName("viewer_status") val viewerStatus: String = "accepted",
    @SerialName("usage_count") val usageCount: Int = 0,
    @SerialName("last_used_at") val lastUsedAt: String? = null,
    @SerialName("members_count") val membersCount: Int = 0,
    val members: List<PlayerGroupMember> = emptyList(),
    @SerialName("accepted_player_ids") val acceptedPlayerIds: List<Int> = emptyList(),
)
