/*
 * Serializable entry keyed by category; missing status, points and turn_id decode as open, null
 * and null.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KniffelField(
    val category: KniffelCategory,
    val status: KniffelFieldStatus = KniffelFieldStatus.open,
    val points: Int? = null,
    @SerialName("turn_id") val turnId: String? = null
)
