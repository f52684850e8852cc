package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A game night; id and title are required, timestamps remain unparsed strings.
 */
@Serializable
data class GameNight(
    val id: Int,
    val title: String,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    val active: Boolean = false,
    /** The server's status, "active" or "archived" (NightStatus.apiValue). */
    val status: String = "",
    @SerialName("sessions_count") val sessionsCount: Int = 0,
    @SerialName("players_count") val playersCount: Int = 0,
    @SerialName("viewer_role") val viewerRole: String? = null,
)
