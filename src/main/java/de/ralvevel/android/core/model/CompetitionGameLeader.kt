/*
 * Holds a leader's id, name and session count for kotlinx serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * sessionsCount is read from the serialized key sessions_count, and any missing key takes its
 * default.
 */
@Serializable
data class CompetitionGameLeader(
    val id: Int = 0,
    val name: String = "",
    @SerialName("sessions_count")
    val sessionsCount: Int = 0,
)
