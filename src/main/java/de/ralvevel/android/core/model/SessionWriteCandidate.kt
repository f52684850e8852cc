/*
 * Serializable description of one user for a session write, using snake_case JSON keys; missing
 * player_id, role or is_current keys decode to their defaults.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionWriteCandidate(
    @SerialName("user_id")
    val userId: Int,
    @SerialName("player_id")
    val playerId: Int? = null,
    val name: String,
    val role: String = "participant",
    @SerialName("is_current")
    val isCurrent: Boolean = false
)
