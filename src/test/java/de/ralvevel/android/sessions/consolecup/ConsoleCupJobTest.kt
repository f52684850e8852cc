/*
 * Plays a Console Cup through the app. The seed creates a two-player session of a console game
 * with a limit of four races. The test enters two races, corrects one, undoes it and ends the cup
 * on the screen tagged cup-list. After each step it polls the stored cup until the change has
 * arrived, and at the end it checks the finish state and that the session is no longer active.
 */
package de.ralvevel.android.sessions.consolecup

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.sessions.GameSessionSeed
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.consoleCup
import de.ralvevel.android.stubs.backend.sessionsState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S8, a Console Cup of four races, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConsoleCupJobTest {
    private val host = AppHost()
    private val game = Game(9, "Kart", scoreProfile = "console_race_cup_v1", playMedium = "console")
    private val seed = GameSessionSeed(host, game, listOf("Ada", "Grace"), roundLimit = 4)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The host rule comes before the seed, and the seed before the activity rule, so the data and
     * the login exist when MainActivity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(seed).around(compose)

    /**
     * Reads the current stored cup for the seeded session on every call.
     */
    private fun cup() = host.backend.consoleCup(seed.sessionId, null)
    private fun tap(tag: String) {
        compose.onNodeWithTag("cup-list").performScrollToNode(hasTestTag(tag))
        // Waits until the control is both present and enabled, because it stays disabled while the
        // cup loads or stores.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
    }
    /**
     * Replaces the named players' fields and then saves. Fields not named keep their text.
     */
    private fun race(vararg points: Pair<String, String>) {
        points.forEach { (name, value) ->
            val tag = "cup-player-${seed.ids.getValue(name)}"
            compose.onNodeWithTag("cup-list").performScrollToNode(hasTestTag(tag))
            compose.onNodeWithTag(tag).performTextReplacement(value)
        }
        tap("cup-save")
    }

    @Test
    fun s8_twoRacesACorrectionADeleteAndTheEnd() {
        seed.openSession(compose, "cup-list")
        race("Ada" to "12", "Grace" to "8")
        compose.waitUntil(10_000) { cup().races.size == 1 }
        race("Ada" to "5", "Grace" to "15")
        compose.waitUntil(10_000) { cup().races.size == 2 }
        // Correcting rewrites the latest race, and only the first player's field is replaced, so
        // the stored last race must end with 6 for that player.
        tap("cup-correct")
        race("Ada" to "6")
        compose.waitUntil(10_000) { cup().races.last().scores[seed.ids["Ada"]] == 6 }
        // Undo asks for confirmation, then removes the corrected second race and leaves the first.
        tap("cup-undo")
        compose.onNodeWithTag("cup-confirm").performClick()
        compose.waitUntil(10_000) { cup().races.size == 1 }
        tap("cup-end")
        compose.onNodeWithTag("cup-confirm").performClick()
        // Ending after one of four races sets finishState to early, and the end control then
        // leaves the screen.
        compose.waitUntil(10_000) { cup().finishState == "early" }
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("cup-end")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("cup-list").performScrollToNode(hasTestTag("cup-race-1"))
        // The one remaining race keeps its first entries, 12 and 8.
        assertEquals(mapOf(seed.ids.getValue("Ada") to 12, seed.ids.getValue("Grace") to 8), cup().races.single().scores)
        assertFalse(host.backend.sessionsState.sessions.getValue(seed.sessionId).active)
    }
}
