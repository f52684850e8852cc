/*
 * Holds a player's serializable round input and builds a Flip7PlayerEntry from it; a bust drops
 * the cards and the doubling.
 */
package de.ralvevel.android.core.scoring

import kotlinx.serialization.Serializable

@Serializable
data class Flip7PlayerDraft(
    val outcome: String? = null,
    val numberCards: List<Int> = emptyList(),
    val plusCards: List<Int> = emptyList(),
    val doubleNumbers: Boolean = false,
    val emptyNumbersConfirmed: Boolean = false,
) {
    /**
     * Any other outcome, null included, counts as scored.
     */
    fun entry(id: Int): Flip7PlayerEntry = if (outcome == "bust") {
        Flip7PlayerEntry(id, "bust", emptyList(), emptyList(), false)
    } else {
        Flip7PlayerEntry(id, "scored", numberCards, plusCards, doubleNumbers)
    }
}
