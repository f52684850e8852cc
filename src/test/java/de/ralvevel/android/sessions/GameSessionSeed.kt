/*
 * Seeds the backend with an account, its players, a night and one running session, then logs the
 * app's shared API client in, all before the activity starts. Afterwards it walks the Compose UI
 * from the Sessions tab down to that session. As a JUnit ExternalResource, before() runs when the
 * rule chain reaches it. So it must sit inside the host rule, whose backend and context it uses,
 * and outside the activity rule, or the app would start with nothing stored. Tests read ids,
 * nightId and sessionId to build test tags and to look up the stored records.
 */
package de.ralvevel.android.sessions

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.StoredNight
import de.ralvevel.android.stubs.backend.StoredPlayer
import de.ralvevel.android.stubs.backend.StoredSession
import de.ralvevel.android.stubs.backend.playersState
import de.ralvevel.android.stubs.backend.sessionsState
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.visibleTexts
import de.ralvevel.android.stubs.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Before MainActivity starts: Ada signs in (notifications allowed, so no push offer covers the screen) and has a night
 * with [players] and one running session of [game] (its score profile decides the session's screen).
 */
class GameSessionSeed(
    private val host: AppHost,
    private val game: Game,
    private val players: List<String>,
    private val roundLimit: Int? = null,
) : ExternalResource() {
    /**
     * Player name to backend id, in the order of players. The linked map keeps that order, so
     * ids.values is the seat order given to both the night and the session.
     */
    val ids = linkedMapOf<String, Int>()
    /**
     * nightId and sessionId are set only by before() and stay zero until the rule has run.
     */
    var nightId = 0
        private set
    var sessionId = 0
        private set

    override fun before() {
        val backend = host.backend
        val me = backend.addAccount("ada@example.org", "secret-pass", "Ada", "Lovelace")
        // Each name gets a fresh backend id and a player owned by the signed-in account. The id
        // goes into ids under that name.
        players.forEach { name -> ids[name] = backend.newId().also { backend.playersState.players[it] = StoredPlayer(it, me.id, name, null) } }
        backend.sessionsState.games[game.id] = game
        val night = StoredNight(backend.newId(), me.id, "Friday", ids.values.toList(), "2026-12-01T18:00:00Z").also { it.gameIds += game.id }
        backend.sessionsState.nights[night.id] = night
        // The !! throws if the game has no score profile. The session starts when the night does
        // and carries the optional roundLimit.
        val session = StoredSession(backend.newId(), night.id, game, game.scoreProfile!!, ids.values.toList(), night.startedAt, roundLimit, me.id)
        backend.sessionsState.sessions[session.id] = session
        nightId = night.id
        sessionId = session.id
        // Robolectric's shadow grants the permission on the application, so the app finds it
        // already granted when it launches.
        shadowOf(host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The login blocks, so the signed-in state exists before any later rule launches the
        // activity.
        runBlocking { RalveVelApi.shared.login(me.email, me.password, backend.baseUrl) }
    }

    /** Sessions tab → the night → the session (or, [again], only the session), until the node tagged [screenTag] shows. */
    fun openSession(compose: AndroidComposeTestRule<*, *>, screenTag: String, again: Boolean = false) {
        // A repeat visit is already in the night's detail, so the tab and the night steps are
        // skipped.
        if (!again) {
            compose.waitForText(compose.text(R.string.nav_sessions))
            compose.onAllNodesWithText(compose.text(R.string.nav_sessions))[0].performClick()
        }
        // Walks the tags in order: the night card (first visit only), the session card, then
        // screenTag, which is only awaited and never clicked. For example, with again = true and
        // screenTag cup-list, the tags are session-<id> and then cup-list.
        listOfNotNull("night-$nightId".takeUnless { again }, "session-$sessionId", screenTag).forEach { tag ->
            try {
                // The night's sessions stand below its header: scroll the detail to them.
                compose.waitUntil(10_000) {
                    // The step is done once the tag is in the tree. Otherwise it tries to scroll
                    // the night detail to the tag; that throws, and so retries, while the detail
                    // isn't shown or hasn't loaded the node.
                    compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() ||
                        runCatching { compose.onNodeWithTag("night-detail").performScrollToNode(hasTestTag(tag)) }.isSuccess
                }
            } catch (timeout: ComposeTimeoutException) {
                // The timeout becomes an assertion failure that lists the visible texts, so a
                // failing test shows which screen it landed on.
                throw AssertionError("no $tag; the screen shows: ${compose.visibleTexts()}", timeout)
            }
            if (tag != screenTag) compose.onNodeWithTag(tag).performClick()
        }
    }
}
