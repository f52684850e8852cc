/*
 * Decoded player-groups response; missing fields default to an empty list, a zero pending_count,
 * or a null message.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerGroupsPayload(
    val groups: List<PlayerGroup> = emptyList(),
    @SerialName("pending_count") val pendingCount: Int = 0,
    val message: String? = null,
)
