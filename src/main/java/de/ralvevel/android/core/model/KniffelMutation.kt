/*
 * Serializable Kniffel mutation record; three snake_case keys map onto camelCase properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * action and replayed keep their own property names as keys.
 */
@Serializable
data class KniffelMutation(
    @SerialName("request_id") val requestId: String,
    val action: String,
    @SerialName("turn_id") val turnId: String,
    @SerialName("resulting_revision") val resultingRevision: String,
    val replayed: Boolean,
)
