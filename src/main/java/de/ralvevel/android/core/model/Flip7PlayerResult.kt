/*
 * Holds one player's scored result in a Flip 7 round, decoded by kotlinx.serialization from
 * snake_case keys.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * flip7TotalsAfterRounds subtracts only points, as a Long, from running totals to rebuild each
 * round's standings; it reads no other field here.
 */
@Serializable
data class Flip7PlayerResult(
    @SerialName("player_id") val playerId: Int,
    val outcome: String,
    @SerialName("number_cards") val numberCards: List<Int>,
    @SerialName("plus_cards") val plusCards: List<Int>,
    @SerialName("double_numbers") val doubleNumbers: Boolean,
    @SerialName("number_sum") val numberSum: Int,
    @SerialName("multiplied_sum") val multipliedSum: Int,
    @SerialName("modifier_sum") val modifierSum: Int,
    @SerialName("flip7_bonus") val flip7Bonus: Int,
    val points: Int,
)
