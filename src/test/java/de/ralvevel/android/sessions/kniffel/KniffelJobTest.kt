/*
 * Plays a two-player Kniffel session through MainActivity on the seeded backend, entering dice and
 * fields by test tags inside the kniffel-editor list. turn chains a roll, a field tap and the
 * submit tap. roll sets each die by tapping it and then picking the face whose description is the
 * pips plural for that value. After each submit, the test waits for the backend's turn count
 * before reading the standings line, so the screen and the stored game agree. The last part leaves
 * with a kept draft and reopens the session to see that the dice and the chosen field come back.
 */
package de.ralvevel.android.sessions.kniffel

import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import de.ralvevel.android.R
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.KniffelProfile
import de.ralvevel.android.sessions.GameSessionSeed
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.kniffelGame
import de.ralvevel.android.stubs.tap
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S5: a Kniffel game of two, turn by turn (dice, field, record), an undo, and a draft kept over leaving, from the Sessions tab. */
@RunWith(RobolectricTestRunner::class)
class KniffelJobTest {
    private val host = AppHost()
    private val seed = GameSessionSeed(host, Game(11, "Kniffel", scoreProfile = KniffelProfile), listOf("Ann", "Ben"))
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(seed).around(compose)

    /**
     * Read from the backend, so waiting on it shows that the turn was stored, not just drawn.
     */
    private fun turns() = host.backend.kniffelGame(seed.sessionId, emptyList()).turns.size

    // Taps the control once the controller allows it (it is disabled while a change is being stored).
    private fun tap(tag: String) {
        compose.onNodeWithTag("kniffel-editor").performScrollToNode(hasTestTag(tag))
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithTag needs exactly one matching node, so each tag must be unique on screen.
        compose.onNodeWithTag(tag).performClick()
    }

    private fun turn(field: String, vararg dice: Int) {
        roll(*dice)
        tap("kniffel-category-$field")
        tap("kniffel-submit")
    }

    private fun roll(vararg dice: Int) {
        dice.forEachIndexed { index, value ->
            tap("kniffel-die-$index")
            // getQuantityString picks the plural form from value and formats the die number index
            // + 1 and value; for the third die showing 2, that is quantity 2 with arguments 3 and
            // 2.
            val face = hasContentDescription(compose.activity.resources.getQuantityString(R.plurals.score_die_pips, value, index + 1, value))
            // The face choices appear only after the die is tapped, hence the wait before clicking
            // one.
            compose.waitUntil(10_000) { compose.onAllNodes(face).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(face).performClick()
        }
    }

    /**
     * total is both the plural quantity and a format argument, so 0 and 25 can select different
     * forms.
     */
    private fun standing(name: String, total: Int, filled: Int, rank: Int) =
        compose.activity.resources.getQuantityString(R.plurals.score_points_13_fields_rank, total, name, total, filled, rank)

    @Test
    fun s5TurnsAndUndo() {
        seed.openSession(compose, "kniffel-editor")
        // The seating line names the starting player, showing that the editor is loaded before the
        // first tap.
        compose.waitForText(compose.text(R.string.score_seating_order_starting_player, "Ann, Ben", "Ann"))

        turn("full_house", 2, 3, 2, 3, 2)
        compose.waitUntil(10_000) { turns() == 1 }
        // A full house of 2, 3, 2, 3, 2 scores 25 with one field filled, which puts the first
        // player at rank 1.
        compose.waitForText(standing("Ann", 25, 1, 1))
        turn("large_straight", 1, 2, 3, 4, 5)
        compose.waitUntil(10_000) { turns() == 2 }
        // A large straight scores 40, so the second player overtakes at rank 1 with one field.
        compose.waitForText(standing("Ben", 40, 1, 1))

        tap("kniffel-undo")
        compose.waitForText(compose.text(R.string.score_undo_the_last_turn))
        compose.onNodeWithText(compose.text(R.string.score_confirm)).performClick()
        compose.waitForText(compose.text(R.string.score_last_turn_undone_game_open_again_dice_are_only))
        // With the second player's turn gone, their line falls back to 0 points, 0 fields and rank
        // 2.
        compose.waitForText(standing("Ben", 0, 0, 2))
        assertEquals(1, turns())

        // A draft made before leaving is there again on coming back.
        roll(5, 2, 3, 3, 5)
        tap("kniffel-category-chance")
        // Waiting for the selection makes sure the field choice is part of the draft before the
        // pause is confirmed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("kniffel-category-chance") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.tap(compose.text(R.string.score_pause_keep_draft))
        compose.tap(compose.text(R.string.score_confirm))
        seed.openSession(compose, "kniffel-editor", again = true)
        // The dice take taps once the stored draft is read and the game state is loaded again.
        compose.onNodeWithTag("kniffel-editor").performScrollToNode(hasTestTag("kniffel-die-0"))
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("kniffel-die-0") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        listOf(5, 2, 3, 3, 5).forEachIndexed { index, value ->
            compose.onNodeWithTag("kniffel-editor").performScrollToNode(hasTestTag("kniffel-die-$index"))
            // Each restored face is checked by its content description, which carries the die
            // number and the value as text.
            compose.onNodeWithTag("kniffel-die-$index").assertContentDescriptionEquals(compose.text(R.string.score_die_of_5_value_change, index + 1, value.toString()))
        }
        compose.onNodeWithTag("kniffel-editor").performScrollToNode(hasTestTag("kniffel-category-chance"))
        compose.onNodeWithTag("kniffel-category-chance").assertIsSelected()
    }
}
