/*
 * Points written to the chosen field plus any repeat five-of-a-kind bonus.
 */
package de.ralvevel.android.core.scoring

data class KniffelValue(val fieldPoints: Int, val repeatBonus: Int)
