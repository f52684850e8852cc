/*
 * Holds one game session as decoded from JSON with kotlinx.serialization, where each @SerialName
 * maps a snake_case key to a camelCase property. Properties without defaults (id, game_id,
 * game_name, game_night_id, game_night_title, session_code) must be present, or decoding throws a
 * MissingFieldException. Every other key may be missing and then takes its declared default.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing score_profile becomes "simple_points", a missing write_access becomes a default-built
 * SessionWriteAccess, and a missing winner_ids becomes an empty list. winner_id and winner_ids are
 * decoded independently, and nothing here checks them against each other. SessionWriteAccess and
 * ConsoleCupState must themselves be serializable for this class to compile.
 */
@Serializable
data class SessionInfo(
    val id: Int,
    @SerialName("game_id") val gameId: Int,
    @SerialName("game_name") val gameName: String,
    @SerialName("generic_name") val genericName: String? = null,
    @SerialName("reference_title") val referenceTitle: String? = null,
    @SerialName("reference_display") val referenceDisplay: String? = null,
    @SerialName("legal_note") val legalNote: String? = null,
    @SerialName("custom_name") val customName: String? = null,
    @SerialName("base_display_name") val baseDisplayName: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_display_name") val fullDisplayName: String? = null,
    @SerialName("catalog_key") val catalogKey: String? = null,
    @SerialName("catalog_schema_version") val catalogSchemaVersion: Int? = null,
    @SerialName("catalog_name_status") val catalogNameStatus: String? = null,
    @SerialName("game_night_id") val gameNightId: Int,
    @SerialName("game_night_title") val gameNightTitle: String,
    @SerialName("session_code") val sessionCode: String,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    val active: Boolean = false,
    @SerialName("viewer_role") val viewerRole: String? = null,
    @SerialName("can_write") val canWrite: Boolean = false,
    @SerialName("write_access") val writeAccess: SessionWriteAccess = SessionWriteAccess(),
    @SerialName("winner_id") val winnerId: Int? = null,
    @SerialName("winner_ids") val winnerIds: List<Int> = emptyList(),
    @SerialName("score_mode") val scoreMode: String? = null,
    @SerialName("score_direction") val scoreDirection: String? = null,
    @SerialName("score_profile") val scoreProfile: String = "simple_points",
    @SerialName("win_limit") val winLimit: Int? = null,
    @SerialName("is_team_game") val isTeamGame: Boolean = false,
    val url: String? = null,
    @SerialName("play_medium") val playMedium: String? = null,
    @SerialName("console_cup") val consoleCup: ConsoleCupState? = null
)
