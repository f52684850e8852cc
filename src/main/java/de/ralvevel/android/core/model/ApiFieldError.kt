package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of an error reply's field_errors; playerId is set when the error concerns one player.
 */
@Serializable
data class ApiFieldError(
    val field: String,
    @SerialName("player_id") val playerId: Int? = null,
    val message: String,
)
