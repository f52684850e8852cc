/*
 * Holds one score breakdown; points adds multipliedSum, modifierSum and flip7Bonus and leaves
 * numberSum out.
 */
package de.ralvevel.android.core.scoring

data class Flip7Calculation(
    val numberSum: Int,
    val multipliedSum: Int,
    val modifierSum: Int,
    val flip7Bonus: Int,
) {
    val points: Int get() = multipliedSum + modifierSum + flip7Bonus
}
