/*
 * Checks two pieces of scoring logic by example. PhaseRoundDraft.entry turns typed-in point texts
 * and completion flags into a round entry for a given list of player ids, and throws
 * IllegalArgumentException when any rule fails. PhaseStanding is compared and sorted directly, and
 * is also built from a ScoreSheetPlayer or from null.
 */
package de.ralvevel.android.sessions.phase

import de.ralvevel.android.core.model.PhaseRoundPlayerInput
import de.ralvevel.android.core.model.ScoreSheetPlayer
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import de.ralvevel.android.core.scoring.PhaseStanding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the Phase 10 round screen (S7) rests on: what a round draft may hold, and how the standing orders players.
class PhaseRulesTest {
    private val ids = listOf(1, 2, 3)
    /**
     * This is the baseline draft that every broken case copies. Player 1 went out with 0 and a
     * completed phase, player 3 completed with 50, and player 2 did not complete. The spaces in "
     * 15 " show that entry trims the text before reading it as a number.
     */
    private val valid = PhaseRoundDraft(
        outPlayerId = 1,
        points = mapOf(1 to "0", 2 to " 15 ", 3 to "50"),
        completed = mapOf(1 to true, 3 to true),
    )

    @Test
    fun draftBecomesEntryOnlyWhenEveryRuleHolds() {
        val entry = valid.entry(ids)
        assertEquals(1, entry.outPlayerId)
        // Player 2 is missing from completed, and the entry turns that into false rather than
        // rejecting the draft.
        assertEquals(
            mapOf(1 to PhaseRoundPlayerInput(true, 0), 2 to PhaseRoundPlayerInput(false, 15), 3 to PhaseRoundPlayerInput(true, 50)),
            entry.players,
        )
        val broken = listOf(
            valid.copy(outPlayerId = null), // nobody went out
            valid.copy(outPlayerId = 4), // the one who went out is not in this round
            valid.copy(points = valid.points + (2 to "12")), // not a step of five
            valid.copy(points = valid.points + (2 to "-5")),
            valid.copy(points = valid.points - 3), // a player without points
            valid.copy(points = valid.points + (2 to "0")), // only the one who went out has 0
            valid.copy(points = valid.points + (1 to "5")), // going out means 0 points …
            valid.copy(completed = valid.completed - 1), // … and a completed phase
        )
        // Each copy changes exactly one thing in the valid draft, so each assertThrows proves one
        // rule on its own.
        broken.forEach { draft -> assertThrows(IllegalArgumentException::class.java) { draft.entry(ids) } }
        // During a playoff only the tied players take part: points of others are not asked for.
        assertEquals(setOf(1, 3), valid.copy(points = valid.points - 2).entry(listOf(1, 3)).players.keys)
    }

    @Test
    fun standingOrdersByPhaseThenByAdjustment() {
        // sortedDescending puts the highest standing first. Progress decides first, so 6 comes
        // before 5 even with an adjustment of -300. On equal progress the larger adjustment wins,
        // so -10 comes before -90.
        val further = PhaseStanding(progress = 6, adjustment = -300)
        val behindFewPoints = PhaseStanding(progress = 5, adjustment = -10)
        val behindManyPoints = PhaseStanding(progress = 5, adjustment = -90)
        assertEquals(
            listOf(further, behindFewPoints, behindManyPoints),
            listOf(behindManyPoints, further, behindFewPoints).sortedDescending(),
        )
        // Entered values win over saved scores; remaining cards count as a loss either way.
        val player = ScoreSheetPlayer(
            7,
            scores = mapOf("current_phase" to 3, "rest_card_points" to -40),
            values = mapOf("current_phase" to 10, "phase_completed" to 1, "bonus_adjustment" to 5),
        )
        // The expected values fit this trace. The entered phase 10 replaces the saved 3, and
        // phase_completed adds 1 to give 11. The rest-card -40 plus the bonus 5 gives -35.
        assertEquals(PhaseStanding(progress = 11, adjustment = -35), PhaseStanding.from(player))
        // A missing player (null) still yields a standing, and this player's standing ranks above
        // it.
        assertTrue(PhaseStanding.from(player) > PhaseStanding.from(null))
    }
}
