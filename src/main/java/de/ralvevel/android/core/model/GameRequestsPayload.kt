package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Game requests together with their status and play medium lookups.
 */
@Serializable
data class GameRequestsPayload(
    val requests: List<GameRequest> = emptyList(),
    val statuses: Map<String, String> = emptyMap(),
    @SerialName("play_media") val playMedia: Map<String, String> = emptyMap(),
    @SerialName("play_medium_available") val playMediumAvailable: Boolean = false,
)
