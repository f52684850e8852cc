/*
 * Serializable category; decoding needs id and name, while icon and color default to null.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GameCategory(
    val id: Int,
    val name: String,
    val icon: String? = null,
    val color: String? = null,
)
