/*
 * Decodes a night summary from snake_case JSON; id and title are required, timestamps and role may
 * be missing or null, and counts default to zero.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashboardNight(
    val id: Int,
    val title: String,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("sessions_count") val sessionsCount: Int = 0,
    @SerialName("players_count") val playersCount: Int = 0,
    @SerialName("viewer_role") val viewerRole: String? = null,
)
