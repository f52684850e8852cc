/*
 * Serializable game record mapping snake_case JSON keys onto fields; id and name are required,
 * while missing optional keys fall back to null, false or "simple_points".
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminGame(
    val id: Int,
    val name: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_display_name") val fullDisplayName: String? = null,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("score_profile") val scoreProfile: String = "simple_points",
    @SerialName("category_name") val categoryName: String? = null,
)
