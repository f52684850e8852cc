/*
 * Serializable model of a session's current write holder and its candidates, keyed by snake_case
 * JSON names.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to defaults: null user id, host name and role, no transfer, no
 * candidates.
 */
@Serializable
data class SessionWriteAccess(
    @SerialName("current_user_id")
    val currentUserId: Int? = null,
    @SerialName("current_name")
    val currentName: String = "Host",
    @SerialName("current_role")
    val currentRole: String = "host",
    @SerialName("can_transfer")
    val canTransfer: Boolean = false,
    val candidates: List<SessionWriteCandidate> = emptyList(),
)
