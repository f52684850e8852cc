/*
 * Serializable label with an integer value that defaults to zero when absent.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsActivityPoint(
    val label: String,
    val value: Int = 0,
)
