/*
 * Drives a three-player Flip 7 session through MainActivity under Robolectric. AppHost holds the
 * backend, and GameSessionSeed creates the session on it before the activity starts. Every step
 * taps controls in the flip7-list, then waits either on the backend's stored round count or on a
 * formatted string scrolled into view, so the screen and the stored game are checked against each
 * other. Standings are looked for only after the round that produces them has been saved.
 */
package de.ralvevel.android.sessions.flip7

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import de.ralvevel.android.R
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.scoring.Flip7Ruleset
import de.ralvevel.android.sessions.GameSessionSeed
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.flip7Game
import de.ralvevel.android.stubs.backend.sessionsState
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S6: Flip 7 rounds (round end, cards, ×2), an undo, the history's running totals and a rematch, from the Sessions tab. */
@RunWith(RobolectricTestRunner::class)
class Flip7JobTest {
    private val host = AppHost()
    private val seed = GameSessionSeed(host, Game(12, "Flip 7", scoreProfile = Flip7Ruleset), listOf("Ann", "Ben", "Cid"))
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain starts host, then seed, then the activity, and tears them down in reverse, so the
     * seeded session already exists on the backend when MainActivity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(seed).around(compose)

    /**
     * Counted on the backend, not on the screen, so a wait on it proves a save went through.
     */
    private fun rounds() = host.backend.flip7Game(seed.sessionId).rounds.size

    // Taps the control once the controller allows it (it is disabled while a change is being stored).
    private fun tap(matcher: SemanticsMatcher) {
        // Scrolling first makes the lazy list compose the row; a matcher that nothing in the list
        // satisfies makes this throw.
        compose.onNodeWithTag("flip7-list").performScrollToNode(matcher)
        compose.waitUntil(10_000) { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onFirst, because a matcher such as a bare player name can match several enabled nodes.
        compose.onAllNodes(matcher and isEnabled()).onFirst().performClick()
    }

    private fun tap(id: Int, vararg args: Any) = tap(hasText(compose.text(id, *args)))

    // Ann flips seven number cards (6 to 12) with the ×2: 63 doubled plus the bonus of 15 is 141. Ben and Cid go bust.
    private fun sevenRound() {
        tap(R.string.f7_seven)
        tap(hasText("Ann"))
        tap(R.string.f7_person_open, "Ann")
        tap(R.string.f7_outcome_named, "Ann", compose.text(R.string.f7_keep))
        (6..12).forEach { tap(hasContentDescription(compose.text(R.string.f7_number, "Ann", it))) }
        tap(R.string.f7_double, "Ann")
        listOf("Ben", "Cid").forEach { name ->
            tap(R.string.f7_person_open, name)
            tap(R.string.f7_outcome_named, name, compose.text(R.string.f7_bust))
        }
        tap(R.string.f7_save)
    }

    // Waits until the round list holds the text, scrolled into view.
    private fun see(id: Int, vararg args: Any) = compose.waitUntil(10_000) {
        // performScrollToNode throws while no node matches, so runCatching turns each attempt into
        // a boolean that waitUntil polls for up to 10 seconds.
        runCatching { compose.onNodeWithTag("flip7-list").performScrollToNode(hasText(compose.text(id, *args))) }.isSuccess
    }

    private fun confirm() {
        compose.waitForText(compose.text(R.string.f7_ok))
        compose.onNodeWithText(compose.text(R.string.f7_ok)).performClick()
    }

    @Test
    fun s6RoundsUndoHistoryAndRematch() {
        seed.openSession(compose, "flip7-list")
        see(R.string.f7_playing)

        sevenRound()
        // The stored count is confirmed before the standings are read; after one round of 141 the
        // game is still playing.
        compose.waitUntil(10_000) { rounds() == 1 }
        see(R.string.f7_rank, 1, "Ann", 141)
        sevenRound()
        compose.waitUntil(10_000) { rounds() == 2 }
        see(R.string.f7_finished, "Ann")
        // The history shows each round's total: 282 after the second round.
        see(R.string.f7_history_total, 282)

        // Undoing the round that reached 200 opens the game again.
        tap(R.string.f7_undo)
        confirm()
        see(R.string.f7_playing)
        // Read only after the screen shows playing again, so the undo is already stored by then.
        assertEquals(1, rounds())
        // A third round brings the total back to 282 and finishes the game again; here the
        // finished text alone is waited on.
        sevenRound()
        see(R.string.f7_finished, "Ann")

        tap(R.string.f7_rematch)
        confirm()
        // The rematch is stored as a second session, and its player ids must equal those of the
        // seeded session.
        compose.waitUntil(10_000) { host.backend.sessionsState.sessions.size == 2 }
        val rematch = host.backend.sessionsState.sessions.values.last()
        assertEquals(host.backend.sessionsState.sessions.getValue(seed.sessionId).playerIds, rematch.playerIds)
        // The rematch opens in its own session detail, with a fresh Flip 7 game.
        see(R.string.f7_rank, 1, "Ann", 0)
        see(R.string.f7_playing)
    }
}
