/*
 * Holds one profile's score sheet, its sections and its players, for kotlinx serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

/**
 * If sections or players is absent, it decodes as an empty list.
 */
@Serializable
data class CategoryScoreSheet(
    val profile: String,
    val sections: List<ScoreSheetSection> = emptyList(),
    val players: List<ScoreSheetPlayer> = emptyList(),
)
