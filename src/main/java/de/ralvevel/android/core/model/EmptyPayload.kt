/*
 * Serializable optional message and ignored string, each null when absent from decoded input.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EmptyPayload(
    val message: String? = null,
    val ignored: String? = null
)
