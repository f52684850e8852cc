/*
 * A serializable section groups categories under an id and title, and the categories may be
 * omitted.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ScoreSheetSection(
    val id: String,
    val title: String,
    val categories: List<ScoreSheetCategory> = emptyList(),
)
