/*
 * Holds one live session decoded by kotlinx.serialization from snake_case JSON keys, nesting the
 * leader and the participant entries.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and game_id must be present; any other key may be missing and takes its default, so a
 * payload without viewer_role decodes as "participant". participantsCount is read on its own and
 * is not derived from the participants list, so it stays 0 when absent even if participants are
 * given.
 */
@Serializable
data class DashboardLiveSession(
    val id: Int,
    @SerialName("game_id")
    val gameId: Int,
    @SerialName("display_name")
    val displayName: String? = null,
    @SerialName("generic_name")
    val genericName: String? = null,
    @SerialName("reference_title")
    val referenceTitle: String? = null,
    @SerialName("custom_name")
    val customName: String? = null,
    @SerialName("game_night_id")
    val gameNightId: Int = 0,
    @SerialName("game_night_title")
    val gameNightTitle: String = "",
    @SerialName("session_code")
    val sessionCode: String = "",
    @SerialName("started_at")
    val startedAt: String? = null,
    val active: Boolean = false,
    @SerialName("viewer_role")
    val viewerRole: String = "participant",
    val leader: DashboardLiveUser = DashboardLiveUser(),
    val participants: List<DashboardLiveParticipant> = emptyList(),
    @SerialName("participants_count")
    val participantsCount: Int = 0,
    val url: String? = null,
    @SerialName("game_name")
    val gameName: String? = null,
    @SerialName("catalog_schema_version")
    val catalogSchemaVersion: Int? = null,
    @SerialName("catalog_name_status")
    val catalogNameStatus: String? = null,
)
