/*
 * Holds one play session of a game as decoded from JSON, with snake_case keys mapped onto
 * camelCase Kotlin properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, game_id, game_name and session_code lack defaults, so kotlinx.serialization rejects
 * input missing any of them; every other key may be absent and then takes its default of null,
 * false or 0. Timestamps stay raw strings and are not parsed here, and no fallback is picked among
 * the many nullable name fields.
 */
@Serializable
data class PlaySession(
    val id: Int,
    @SerialName("game_id") val gameId: Int,
    @SerialName("game_name") val gameName: String,
    @SerialName("generic_name") val genericName: String? = null,
    @SerialName("reference_title") val referenceTitle: String? = null,
    @SerialName("reference_display") val referenceDisplay: String? = null,
    @SerialName("custom_name") val customName: String? = null,
    @SerialName("base_display_name") val baseDisplayName: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_display_name") val fullDisplayName: String? = null,
    @SerialName("canonical_slug") val canonicalSlug: String? = null,
    @SerialName("catalog_key") val catalogKey: String? = null,
    @SerialName("catalog_schema_version") val catalogSchemaVersion: Int? = null,
    @SerialName("catalog_name_status") val catalogNameStatus: String? = null,
    @SerialName("game_night_id") val gameNightId: Int? = null,
    @SerialName("game_night_title") val gameNightTitle: String? = null,
    @SerialName("session_code") val sessionCode: String,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    val active: Boolean = false,
    @SerialName("players_count") val playersCount: Int = 0,
    @SerialName("scores_count") val scoresCount: Int = 0,
    @SerialName("viewer_role") val viewerRole: String? = null,
    val url: String? = null,
)
