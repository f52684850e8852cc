/*
 * Robolectric tests of the dashboard tab. One test fills the backend's players, games, nights and
 * a live session directly, then checks what the dashboard shows. The other makes the backend fail,
 * reloads the tab by leaving and returning, and expects an error with Retry that loads again once
 * the server recovers.
 */
package de.ralvevel.android.dashboard

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.ralvevel.android.R
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.StoredNight
import de.ralvevel.android.stubs.backend.StoredPlayer
import de.ralvevel.android.stubs.backend.StoredSession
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D2: the dashboard tab shows the server's summary, live sessions and nights, and retries a failed load. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun d2DashboardShowsLiveSessionAndNights() {
        val backend = host.backend
        val me = backend.addAccount("ada@example.org", "secret-pass", "Ada", "Lovelace")
        // Two players owned by Ada, stored under fresh ids. The list keeps those ids for the
        // nights and the session.
        val players = listOf("Grace", "Alan").map { name ->
            backend.newId().also { backend.playersState.players[it] = StoredPlayer(it, me.id, name, null) }
        }
        val game = Game(backend.newId(), "Carcassonne")
        backend.sessionsState.games[game.id] = game
        val night = StoredNight(backend.newId(), me.id, "Friday table", players, "2026-12-01T18:00:00Z")
        // The past night has an end time, so it belongs under past nights. The other night has
        // none.
        val past = StoredNight(backend.newId(), me.id, "Last winter", players, "2025-12-01T18:00:00Z").also { it.endedAt = "2025-12-01T23:00:00Z" }
        listOf(night, past).forEach { backend.sessionsState.nights[it.id] = it }
        // Grace stands twice among the session's participants: the card lists her once.
        StoredSession(backend.newId(), night.id, game, "simple_points", players + players[0], night.startedAt, null, me.id)
            .also { backend.sessionsState.sessions[it.id] = it }

        compose.signIn(host)
        compose.waitForText("Carcassonne")
        // Waits for each text in turn: both nights, both players, the past-nights heading, two
        // players in total and one live session.
        listOf("Friday table", "Last winter", "Grace", "Alan", compose.text(R.string.dashboard_section_past_nights),
            compose.text(R.string.dashboard_count_row, compose.text(R.string.dashboard_players_total), "2"),
            compose.text(R.string.dashboard_count_row, compose.text(R.string.dashboard_live_sessions_total), "1"),
        ).forEach { compose.waitForText(it) }
        // Grace's name appears on one node only, so her duplicate entry is not shown twice.
        assertEquals(1, compose.onAllNodesWithText("Grace").fetchSemanticsNodes().size)
    }

    @Test
    fun d2FailedLoadShowsErrorAndRetryLoads() {
        compose.signIn(host)
        // With an empty backend the live section shows its empty text, proving the first load
        // finished.
        compose.waitForText(compose.text(R.string.dashboard_live_empty))
        host.backend.failing = true
        // Leaving the tab and coming back loads the dashboard again.
        compose.onNodeWithText(compose.text(R.string.nav_players)).performClick()
        compose.onNodeWithText(compose.text(R.string.nav_dashboard)).performClick()
        compose.waitForText(compose.text(R.string.retry))
        // The server's message may sit inside longer error text, hence the substring match.
        compose.waitForText("The server is unavailable.", substring = true)
        host.backend.failing = false
        // With the server back, Retry must load the dashboard again.
        compose.tap(compose.text(R.string.retry))
        compose.waitForText(compose.text(R.string.dashboard_live_empty))
    }
}
