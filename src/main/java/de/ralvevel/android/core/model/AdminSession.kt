/*
 * Holds one session record decoded from JSON, mapping snake_case keys onto camelCase properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any other absent key takes its default, an empty string,
 * false or null.
 */
@Serializable
data class AdminSession(
    val id: Int,
    @SerialName("session_code") val sessionCode: String = "",
    @SerialName("started_at") val startedAt: String? = null,
    val active: Boolean = false,
    @SerialName("game_name") val gameName: String = "",
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_display_name") val fullDisplayName: String? = null,
    @SerialName("game_night_title") val gameNightTitle: String = "",
)
