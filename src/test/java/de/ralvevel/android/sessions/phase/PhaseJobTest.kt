/*
 * Plays Phase 10 rounds through MainActivity on the seeded backend, reaching each player's
 * controls by tags that embed the player id from the seed. node scrolls the phase-round-list to a
 * tag before returning it, and tap adds a wait for the control to be enabled. round fills one
 * round, saves it and waits until the backend journal has one more round. The test then undoes a
 * round and leaves with unsaved input, checking both the stored journal and what the screen shows.
 */
package de.ralvevel.android.sessions.phase

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.PhaseJournalPlayer
import de.ralvevel.android.sessions.GameSessionSeed
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.phaseJournal
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S7, Phase 10 rounds, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhaseJobTest {
    private val host = AppHost()
    private val seed = GameSessionSeed(host, Game(8, "Phase 10", scoreProfile = "phase_standard_rounds_v1"), listOf("Ada", "Grace", "Linus"))
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(seed).around(compose)

    private fun journal() = host.backend.phaseJournal(seed.sessionId, emptyList())
    private fun id(name: String) = seed.ids.getValue(name)
    /**
     * Throws when the tag is not in the list, which open and tap rely on as a reachability check.
     */
    private fun node(tag: String) = compose.onNodeWithTag("phase-round-list").performScrollToNode(hasTestTag(tag)).let { compose.onNodeWithTag(tag) }

    /** Taps the control once it is enabled (saving and the draft's autosave disable it for a moment). */
    private fun tap(tag: String) {
        runCatching { node(tag) } // the confirm dialog's button stands outside the list
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun open(again: Boolean = false) {
        seed.openSession(compose, "phase-round-list", again)
        // The new round's rows come with the journal.
        compose.waitUntil(10_000) { runCatching { node("phase-save") }.isSuccess }
    }

    private fun round(out: String, points: Map<String, String>, completed: List<String>) {
        node("phase-out-${id(out)}").performClick()
        points.forEach { (name, value) -> node("phase-points-${id(name)}").performTextInput(value) }
        completed.forEach { node("phase-completed-${id(it)}").performClick() }
        // Counting before the save lets the wait tell this round's save apart from earlier ones.
        val saved = journal().rounds.size
        tap("phase-save")
        compose.waitUntil(10_000) { journal().rounds.size == saved + 1 }
    }

    @Test
    fun s7_twoRoundsAnUndoAndTheDraftKeptOnLeaving() {
        open()
        round("Ada", mapOf("Grace" to "15", "Linus" to "20"), completed = listOf("Grace"))
        round("Grace", mapOf("Ada" to "10", "Linus" to "25"), completed = listOf("Ada"))
        // The first player went out in round 1 and was marked completed in round 2, with 10 as the
        // only points typed for them.
        assertEquals(PhaseJournalPlayer(3, 10), journal().state.players[id("Ada")])
        tap("phase-undo")
        tap("phase-confirm")
        compose.waitUntil(10_000) { journal().rounds.size == 1 }
        compose.waitUntil(10_000) {
            runCatching { compose.onNodeWithTag("phase-round-list").performScrollToNode(hasText("Round 1: Ada went out")) }.isSuccess
        }
        // Unsaved input: leaving asks first, and the draft is there again on return.
        node("phase-points-${id("Linus")}").performTextInput("5")
        tap("phase-back")
        // The same confirm tag serves both the undo dialog and the leave dialog.
        tap("phase-confirm")
        open(again = true)
        // The typed 5 is back in the same field while the journal still holds one round, so the
        // input was kept as a draft and never saved as a round.
        node("phase-points-${id("Linus")}").assert(hasText("5"))
        assertEquals(1, journal().rounds.size)
    }
}
