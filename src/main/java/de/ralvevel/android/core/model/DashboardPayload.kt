/*
 * Models a decoded dashboard response: one summary plus lists of active, live and past entries.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes, leaving an empty summary or
 * list.
 */
@Serializable
data class DashboardPayload(
    val summary: DashboardSummary = DashboardSummary(),
    @SerialName("active_nights") val activeNights: List<DashboardNight> = emptyList(),
    @SerialName("live_sessions") val liveSessions: List<DashboardLiveSession> = emptyList(),
    @SerialName("past_nights") val pastNights: List<DashboardNight> = emptyList(),
)
