/*
 * Holds five integer score totals as a serializable value; the two bonus fields use snake_case
 * serial names.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KniffelTotals(
    val upper: Int,
    @SerialName("upper_bonus") val upperBonus: Int,
    val lower: Int,
    @SerialName("repeat_bonus") val repeatBonus: Int,
    val total: Int,
)
