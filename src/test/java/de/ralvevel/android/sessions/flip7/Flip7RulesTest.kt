/*
 * Checks Flip 7 scoring and round-draft validation as plain functions, with no Android classes
 * involved. flip7Calculation turns one player's entry into points, Flip7PlayerDraft.entry turns a
 * drafted hand into an entry, and Flip7Draft.issues lists what keeps a round from being saved for
 * the given participant ids. Flip7Draft.entry builds the round from the same draft and throws when
 * the round end is missing. Issues come back in a fixed order, which the list comparisons here
 * depend on.
 */
package de.ralvevel.android.sessions.flip7

import de.ralvevel.android.core.scoring.Flip7Calculation
import de.ralvevel.android.core.scoring.Flip7Draft
import de.ralvevel.android.core.scoring.Flip7Error
import de.ralvevel.android.core.scoring.Flip7Issue
import de.ralvevel.android.core.scoring.Flip7PlayerDraft
import de.ralvevel.android.core.scoring.Flip7PlayerEntry
import de.ralvevel.android.core.scoring.flip7Calculation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the Flip 7 round screen (S6) rests on: the points of a hand and the issues that keep a round draft from
// being saved.
class Flip7RulesTest {
    private val ids = listOf(1, 2, 3)
    private val scored = Flip7PlayerDraft(outcome = "scored", numberCards = listOf(3, 5))
    private val bust = Flip7PlayerDraft(outcome = "bust")
    /**
     * Passes every check: an all_inactive round end with no Flip 7 player, and an outcome for each
     * of the three ids.
     */
    private val valid = Flip7Draft("all_inactive", null, mapOf(1 to scored, 2 to bust, 3 to scored.copy(numberCards = listOf(4))))

    @Test
    fun handPointsDoubleOnlyNumbersAndAddPlusCardsAndTheFlip7Bonus() {
        assertEquals(Flip7Calculation(0, 0, 0, 0), flip7Calculation(Flip7PlayerEntry(1, "bust", emptyList(), emptyList(), false)))
        // 3 + 5 doubled is 16; the plus 4 is not doubled.
        assertEquals(20, flip7Calculation(Flip7PlayerEntry(1, "scored", listOf(3, 5), listOf(4), true)).points)
        // Seven number cards (28), doubled, plus 10 and 2, plus the Flip 7 bonus of 15.
        val seven = flip7Calculation(Flip7PlayerEntry(1, "scored", (1..7).toList(), listOf(10, 2), true))
        // 28 is the sum of 1 to 7 and 56 is that doubled; 12 is the plus cards 10 and 2, and 15 is
        // the bonus. points adds the last three: 56 + 12 + 15 = 83.
        assertEquals(Flip7Calculation(28, 56, 12, 15), seven)
        assertEquals(83, seven.points)
        // A bust drafted with cards keeps none of them.
        assertEquals(Flip7PlayerEntry(2, "bust", emptyList(), emptyList(), false), bust.copy(numberCards = listOf(9), doubleNumbers = true).entry(2))
    }

    @Test
    fun draftIssuesNameTheRuleAndThePlayer() {
        assertEquals(emptyList<Flip7Issue>(), valid.issues(ids))
        // entry lists the players in the order of ids, and the bust holds no cards.
        assertEquals(listOf(listOf(3, 5), emptyList(), listOf(4)), valid.entry(ids).players.map { it.numberCards })

        fun issues(draft: Flip7Draft) = draft.issues(ids)
        // With no round end and no player 2 there are two issues, and the round-level one comes
        // first.
        assertEquals(listOf(Flip7Issue(Flip7Error.RoundEnd), Flip7Issue(Flip7Error.Outcome, 2)), issues(Flip7Draft(players = valid.players - 2)))
        assertEquals(listOf(Flip7Issue(Flip7Error.EmptyNumbers, 3)), issues(valid.copy(players = valid.players + (3 to scored.copy(numberCards = emptyList())))))
        assertEquals(emptyList<Flip7Issue>(), issues(valid.copy(players = valid.players + (3 to Flip7PlayerDraft("scored", emptyNumbersConfirmed = true)))))
        // A plus card and the ×2 exist once in the deck: the later hand is flagged.
        val twice = valid.players + (1 to scored.copy(plusCards = listOf(4), doubleNumbers = true)) +
            (3 to scored.copy(numberCards = listOf(4), plusCards = listOf(4), doubleNumbers = true))
        // Both issues go to player 3, one for each duplicated modifier; player 1 holds them first
        // and is not flagged.
        assertEquals(listOf(Flip7Issue(Flip7Error.Modifiers, 3), Flip7Issue(Flip7Error.Modifiers, 3)), issues(valid.copy(players = twice)))
        // The 1 is in the deck once, the 3 three times.
        val ones = valid.players + (1 to scored.copy(numberCards = listOf(1, 3))) + (3 to scored.copy(numberCards = listOf(1, 3)))
        // Unlike modifiers, the 1 held twice flags both holders, players 1 and 3. The 3 is also
        // held twice, but that stays within its three copies and flags no one.
        assertEquals(listOf(Flip7Issue(Flip7Error.DeckMultiplicity, 1, 1), Flip7Issue(Flip7Error.DeckMultiplicity, 3, 1)), issues(valid.copy(players = ones)))
        // A Flip 7 end needs exactly one hand of seven, held by the player named; all inactive allows none.
        val seven = scored.copy(numberCards = listOf(0, 2, 5, 6, 7, 8, 12))
        // The round end names player 1, whose hand holds only 3 and 5, so the Flip 7 end fails.
        assertEquals(listOf(Flip7Issue(Flip7Error.Flip7End)), issues(valid.copy(roundEndReason = "flip7", flip7PlayerId = 1)))
        assertEquals(emptyList<Flip7Issue>(), issues(valid.copy(roundEndReason = "flip7", flip7PlayerId = 1, players = valid.players + (1 to seven))))
        assertEquals(listOf(Flip7Issue(Flip7Error.Flip7End)), issues(valid.copy(players = valid.players + (1 to seven))))
        // 0 and 12 pass in the hand of seven above; 13 does not.
        assertEquals(listOf(Flip7Issue(Flip7Error.Numbers, 1)), issues(valid.copy(players = valid.players + (1 to scored.copy(numberCards = listOf(13))))))
        // entry refuses a draft that has no round end instead of building a round.
        assertThrows(IllegalArgumentException::class.java) { Flip7Draft(players = valid.players).entry(ids) }
        assertTrue(Flip7Draft().issues(listOf(1, 2)).contains(Flip7Issue(Flip7Error.Participants)))
    }
}
