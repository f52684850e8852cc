/*
 * Serializable holder of the leadership-transfer permission and its candidates; missing fields
 * decode as false and an empty list.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TeamLeadership(
    @SerialName("can_transfer") val canTransfer: Boolean = false,
    val candidates: List<TeamLeadershipCandidate> = emptyList(),
)
