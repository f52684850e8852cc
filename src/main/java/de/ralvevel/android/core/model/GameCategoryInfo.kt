/*
 * Serializable category details where every field may be absent and then decodes to null.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GameCategoryInfo(
    val name: String? = null,
    val icon: String? = null,
    val color: String? = null,
)
