/*
 * Holds one game request decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties through SerialName.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id and name has a default, so JSON that omits them still decodes: a missing
 * status becomes requested with its German label, and supporters becomes zero.
 */
@Serializable
data class GameRequest(
    val id: Int,
    val name: String,
    @SerialName("game_type") val gameType: String? = null,
    @SerialName("play_medium") val playMedium: String? = null,
    @SerialName("play_medium_label") val playMediumLabel: String? = null,
    @SerialName("publisher_url") val publisherUrl: String? = null,
    @SerialName("scoring_notes") val scoringNotes: String? = null,
    val reason: String? = null,
    val status: String = "requested",
    @SerialName("status_label") val statusLabel: String = "Gewünscht",
    @SerialName("status_note") val statusNote: String? = null,
    @SerialName("supported_game_id") val supportedGameId: Int? = null,
    val supporters: Int = 0,
    @SerialName("supported_by_me") val supportedByMe: Boolean = false,
)
