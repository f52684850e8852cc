package de.ralvevel.android.sessions.kniffel

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import de.ralvevel.android.R
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.KniffelProfile
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.StoredNight
import de.ralvevel.android.stubs.backend.StoredPlayer
import de.ralvevel.android.stubs.backend.StoredSession
import de.ralvevel.android.stubs.backend.kniffelGame
import de.ralvevel.android.stubs.backend.playersState
import de.ralvevel.android.stubs.backend.sessionsState
import de.ralvevel.android.stubs.signIn
import de.ralvevel.android.stubs.tap
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** S5: a Kniffel game of two, turn by turn (dice, field, record), and an undo, from the Sessions tab. */
@RunWith(RobolectricTestRunner::class)
class KniffelJobTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()
    private var nightId = 0
    private var sessionId = 0

    // A night of Ann and Ben with a Kniffel session, as the sessions area of the backend keeps them.
    private val seed = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val backend = host.backend
                val me = backend.addAccount("ada@example.org", "secret-pass", "Ada", "Lovelace")
                val players = listOf("Ann", "Ben").map { name -> backend.newId().also { backend.playersState.players[it] = StoredPlayer(it, me.id, name, null) } }
                val game = Game(backend.newId(), "Kniffel", scoreProfile = KniffelProfile).also { backend.sessionsState.games[it.id] = it }
                val night = StoredNight(backend.newId(), me.id, "Friday", players, "2026-01-01T18:00:00Z").also { backend.sessionsState.nights[it.id] = it }
                val session = StoredSession(backend.newId(), night.id, game, KniffelProfile, players, "2026-01-01T18:05:00Z", null, me.id)
                backend.sessionsState.sessions[session.id] = session
                nightId = night.id
                sessionId = session.id
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(seed).around(compose)

    private fun turns() = host.backend.kniffelGame(sessionId, emptyList()).turns.size

    // Taps the control once the controller allows it (it is disabled while a change is being stored).
    private fun tap(tag: String) {
        compose.onNodeWithTag("kniffel-editor").performScrollToNode(hasTestTag(tag))
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun turn(field: String, vararg dice: Int) {
        dice.forEachIndexed { index, value ->
            tap("kniffel-die-$index")
            val face = hasContentDescription(compose.activity.resources.getQuantityString(R.plurals.score_die_pips, value, index + 1, value))
            compose.waitUntil(10_000) { compose.onAllNodes(face).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(face).performClick()
        }
        tap("kniffel-category-$field")
        tap("kniffel-submit")
    }

    private fun standing(name: String, total: Int, filled: Int, rank: Int) =
        compose.activity.resources.getQuantityString(R.plurals.score_points_13_fields_rank, total, name, total, filled, rank)

    @Test
    fun s5TurnsAndUndo() {
        compose.signIn(host)
        compose.onNodeWithText(compose.text(R.string.nav_sessions)).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("night-$nightId")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("night-$nightId").performClick()
        // The night's sessions come in after its detail: scroll once the session's card is there.
        compose.waitUntil(15_000) {
            runCatching { compose.onNodeWithTag("night-detail").performScrollToNode(hasTestTag("session-$sessionId")) }.isSuccess
        }
        compose.onNodeWithTag("session-$sessionId").performClick()
        compose.waitForText(compose.text(R.string.score_seating_order_starting_player, "Ann, Ben", "Ann"))

        turn("full_house", 2, 3, 2, 3, 2)
        compose.waitUntil(10_000) { turns() == 1 }
        compose.waitForText(standing("Ann", 25, 1, 1))
        turn("large_straight", 1, 2, 3, 4, 5)
        compose.waitUntil(10_000) { turns() == 2 }
        compose.waitForText(standing("Ben", 40, 1, 1))

        tap("kniffel-undo")
        compose.waitForText(compose.text(R.string.score_undo_the_last_turn))
        compose.onNodeWithText(compose.text(R.string.score_confirm)).performClick()
        compose.waitForText(compose.text(R.string.score_last_turn_undone_game_open_again_dice_are_only))
        compose.waitForText(standing("Ben", 0, 0, 2))
        assertEquals(1, turns())
    }
}
