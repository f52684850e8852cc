/*
 * Holds one score sheet category decoded from JSON, mapping snake_case keys onto inputKind,
 * pointsPerUnit and fixedValue.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with null defaults may be missing from decoded JSON.
 */
@Serializable
data class ScoreSheetCategory(
    val id: String,
    val label: String,
    @SerialName("input_kind") val inputKind: String? = null,
    @SerialName("points_per_unit") val pointsPerUnit: Int? = null,
    @SerialName("fixed_value") val fixedValue: Int? = null,
    val help: String? = null,
)
