/*
 * Serializable pairing of a name with a total; defaults let decoding skip missing keys.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CompetitionScoreLeader(
    val name: String = "",
    val total: Int = 0,
)
