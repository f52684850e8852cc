/*
 * Models a games response decoded with kotlinx.serialization, keeping filter as raw JSON.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so missing JSON keys decode as empty or null.
 */
@Serializable
data class GamesPayload(
    val categories: List<GameCategory> = emptyList(),
    val games: List<Game> = emptyList(),
    @SerialName("play_media") val playMedia: Map<String, String> = emptyMap(),
    @SerialName("play_medium_available") val playMediumAvailable: Boolean? = null,
    val filter: JsonObject? = null,
)
