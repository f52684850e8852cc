/*
 * Serializable record of an id, a name and a win count, all defaulted.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CompetitionWinLeader(
    val id: Int = 0,
    val name: String = "",
    val wins: Int = 0,
)
