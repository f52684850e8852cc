/*
 * Decoded result of a game request change; defaults turn absent JSON keys into null or false.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * requestId maps to the JSON key request_id.
 */
@Serializable
data class GameRequestMutationPayload(
    val request: GameRequest? = null,
    val created: Boolean = false,
    val supported: Boolean = false,
    val removed: Boolean = false,
    @SerialName("request_id")
    val requestId: Int? = null,
)
