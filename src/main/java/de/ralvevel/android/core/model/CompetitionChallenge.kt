/*
 * Holds four text fields for a challenge, each with a default, so decoding still succeeds when any
 * key is missing.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CompetitionChallenge(
    val label: String = "",
    val title: String = "",
    val text: String = "",
    val value: String = "",
)
