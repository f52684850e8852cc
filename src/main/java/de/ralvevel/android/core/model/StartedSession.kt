/*
 * Models a started session that kotlinx.serialization maps to and from JSON, carrying the session
 * code alongside game naming and catalog fields.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, gameId, gameName and sessionCode have no default, so decoding fails when any of them is
 * missing, while each other field becomes null when its key is absent; SerialName binds each
 * camelCase property to its snake_case JSON key.
 */
@Serializable
data class StartedSession(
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
    @SerialName("session_code") val sessionCode: String,
    val url: String? = null,
)
