/*
 * Drives the Games tab through MainActivity with Robolectric and the Compose test rule: each test
 * seeds games, statuses, requests or players into host.backend, signs in, opens the tab, and then
 * checks both the screen and the backend's stored state. The private helpers click, find and
 * openGames wait for text, scroll it into reach and wait for enabled controls before acting. That
 * makes every step tolerate the tab's asynchronous loading. The last test also writes a start
 * draft to disk directly to exercise the replay path.
 */
package de.ralvevel.android.games

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.ralvevel.android.R
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.starts.StartDraftStore
import de.ralvevel.android.core.starts.StartScope
import de.ralvevel.android.core.starts.StartSlots
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.Account
import de.ralvevel.android.stubs.backend.StoredGameRequest
import de.ralvevel.android.stubs.backend.StoredPlayer
import de.ralvevel.android.stubs.backend.addGame
import de.ralvevel.android.stubs.backend.gamesState
import de.ralvevel.android.stubs.backend.playersState
import de.ralvevel.android.stubs.backend.sessionsState
import de.ralvevel.android.stubs.field
import de.ralvevel.android.stubs.hasNoText
import de.ralvevel.android.stubs.signIn
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Games tab: G1 browse, G2 detail and collection, G3 game requests, G4 quick start. */
// A phone's height: on Robolectric's default 470dp the filters above the grid leave it no room to scroll.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GamesTabTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit runs host's setup before the compose rule launches MainActivity and tears it down
     * afterwards, so the backend exists before the first screen loads.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /** Taps the first node with the text, scrolled into view where it sits in a scrolling layout. */
    private fun click(text: String) {
        // Only the first of several nodes with the same text is tapped.
        compose.waitForText(text)
        val node = compose.onAllNodesWithText(text)[0]
        // performScrollTo throws for nodes outside a scrolling container; runCatching ignores
        // that, and such nodes are tapped where they are.
        runCatching { node.performScrollTo() }
        // Controls stay disabled while the tab loads or stores.
        compose.waitUntil(15_000) { runCatching { node.assertIsEnabled() }.isSuccess }
        // The node's own click: a touch at a game card's centre would land on one of its buttons.
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Waits until the lazy grid or list holds the text and scrolls it into view. */
    private fun find(text: String) = compose.waitUntil(15_000) {
        // performScrollToNode throws while the lazy container is absent, matched more than once or
        // lacks the item, so each failure just means another poll until 15 seconds pass.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * setup gets the freshly signed-in account and runs before the Games tab is tapped, so the
     * backend data it seeds is in place when the tab is opened.
     */
    private fun openGames(setup: (Account) -> Unit = {}) {
        setup(compose.signIn(host))
        click(compose.text(R.string.nav_games))
    }

    @Test
    fun g1LibraryDiscoverSupportFilterAndSearch() {
        val azul = host.backend.addGame("Azul", "Family")
        host.backend.addGame("Brass", "Strategy", supported = false)
        openGames { host.backend.gamesState.statuses[it.id] = mutableMapOf(azul.id to "owned") }
        compose.waitForText("Azul")
        // Brass appears only under the collection filter and vanishes again under Ready to play,
        // since it was added with supported = false.
        assertTrue(compose.hasNoText("Brass"))
        click(compose.text(R.string.feature_ralvevel_collection))
        find("Brass")
        click(compose.text(R.string.feature_ready_to_play))
        compose.waitUntil { compose.hasNoText("Brass") }
        click(compose.text(R.string.feature_all))
        // Typing bra matches Brass and not Azul, so Azul leaves the list while Brass remains.
        compose.field(compose.text(R.string.games_search)).performTextInput("bra")
        compose.waitUntil { compose.hasNoText("Azul") }
        compose.waitForText("Brass")
    }

    @Test
    fun g2DetailMarksOwnedAndSavesCustomName() {
        val azul = host.backend.addGame("Azul")
        lateinit var account: Account
        openGames { account = it }
        click(compose.text(R.string.feature_ralvevel_collection))
        compose.waitForText("Azul")
        click("Azul")
        // The summary string filled with 0 and 0 marks the detail as loaded before its buttons are
        // used.
        compose.waitForText(compose.text(R.string.games_summary, 0, 0))
        click(compose.text(R.string.games_mark_owned))
        compose.waitForText(compose.text(R.string.feature_i_own_it))
        // The detail reloads with the new status and refills the name field: type once it is done.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText(compose.text(R.string.save)).assertIsEnabled() }.isSuccess }
        compose.field(compose.text(R.string.games_custom_name)).performTextInput("Blue tiles")
        click(compose.text(R.string.save))
        compose.waitForText(compose.text(R.string.games_custom_name_saved))
        // Both values are stored per account id and then per game id, so each lookup goes through
        // the signed-in account's map.
        assertEquals("owned", host.backend.gamesState.statuses[account.id]?.get(azul.id))
        assertEquals("Blue tiles", host.backend.gamesState.customNames[account.id]?.get(azul.id))
    }

    @Test
    fun g3RequestValidationSubmitWithdrawAndSupport() {
        val other = host.backend.addAccount("bo@example.org", "secret-pass", "Bo")
        // Seeds request 7 with one supporter from another account, so the user's own support later
        // makes the count exactly 2.
        host.backend.gamesState.requests[7] = StoredGameRequest(7, "Wingspan", null, null, null, null).also { it.supporterIds += other.id }
        openGames()
        click(compose.text(R.string.games_requests))
        find("Wingspan")
        // One letter is not a game name: the form keeps its submit disabled.
        compose.field(compose.text(R.string.games_request_name)).performTextInput("X!")
        compose.onNodeWithText(compose.text(R.string.games_request_submit)).assertIsNotEnabled()
        // performTextInput appends to the existing X!, so the submitted name is X!Cascadia, which
        // is why the list is searched for that exact text.
        compose.field(compose.text(R.string.games_request_name)).performTextInput("Cascadia")
        click(compose.text(R.string.games_request_submit))
        compose.waitForText(compose.text(R.string.games_request_created))
        val requests = host.backend.gamesState.requests
        find("X!Cascadia")
        click(compose.text(R.string.games_request_withdraw))
        // Polls the backend map itself: the withdrawn request must be removed there, not only
        // hidden on screen.
        compose.waitUntil(15_000) { requests.values.none { it.name == "X!Cascadia" } }
        find("Wingspan")
        click(compose.text(R.string.games_request_support))
        compose.waitUntil(15_000) { requests[7]?.supporterIds?.size == 2 }
        // The plural resource with count 2 gives the label the Wingspan row should now show.
        find(compose.activity.resources.getQuantityString(R.plurals.games_request_supporters, 2, 2))
    }

    @Test
    fun g4QuickStartNeedsTwoPlayersThenOpensTheSession() {
        val azul = host.backend.addGame("Azul")
        lateinit var account: Account
        openGames { me ->
            account = me
            val players = host.backend.playersState.players
            // The user's own player, flagged isCurrentUser and carrying the account's e-mail, is
            // the one shown preselected as 1. Ada ★.
            StoredPlayer(host.backend.newId(), me.id, "Ada", me.email, isCurrentUser = true).also { players[it.id] = it }
            StoredPlayer(host.backend.newId(), me.id, "Bob", null).also { players[it.id] = it }
        }
        click(compose.text(R.string.feature_ralvevel_collection))
        compose.waitForText("Azul")
        click("Azul")
        click(compose.text(R.string.games_quick_start))
        click(compose.text(R.string.games_quick_start_new_night))
        compose.waitForText("1. Ada ★")
        // The quick start with only the user's own player is refused before anything is sent.
        click(compose.text(R.string.games_quick_start_start))
        compose.waitForText(compose.text(R.string.games_quick_start_no_players))
        assertTrue(host.backend.sessionsState.nights.isEmpty())
        click("Bob")
        compose.waitForText("2. Bob")
        click(compose.text(R.string.games_quick_start_start))
        // Waits both for a stored session and for the start button to vanish, which together show
        // the flow left the quick start.
        compose.waitUntil(15_000) { host.backend.sessionsState.sessions.isNotEmpty() && compose.hasNoText(compose.text(R.string.games_quick_start_start)) }
        // The stored session's player order follows the pick order: Ada first, Bob second.
        assertEquals(listOf("Ada", "Bob"), host.backend.sessionsState.sessions.values.single().playerIds.map { host.backend.playersState.players[it]?.name })

        // A start whose answer was lost is sent again from the quick start; once its session opens, the draft is gone.
        val slot = StartScope.create(host.backend.baseUrl, account.id, StartSlots.quickGame(azul.id))
        // Reads and writes the start-drafts folder under noBackupFilesDir, where the replay below
        // finds the prepared draft.
        val drafts = StartDraftStore(File(host.context.noBackupFilesDir, "start-drafts"))
        // Joins every stored player id; for example, ids 3 and 4 give 3,4 for the player_ids array
        // of the draft body.
        val playerIds = host.backend.playersState.players.keys.joinToString(",")
        // The first start's draft must be cleared before a new one is prepared, or the final check
        // could not tell the replayed draft from the first.
        compose.waitUntil(15_000) { drafts.load(slot) == null }
        // The timestamp is in seconds since the epoch; the body describes a game night with every
        // player, Azul as its only game and as the game to start.
        drafts.prepare(slot, "api/v1/game_nights.php", "{\"title\":\"Azul\",\"player_ids\":[$playerIds],\"game_ids\":[${azul.id}],\"start_game_id\":${azul.id}}", System.currentTimeMillis() / 1000)
        click(compose.text(R.string.action_back))
        click(compose.text(R.string.games_quick_start))
        click(compose.text(R.string.start_draft_replay))
        // Success needs a second session and an empty slot: the replay both sent the draft and
        // cleared it.
        compose.waitUntil(15_000) { host.backend.sessionsState.sessions.size == 2 && drafts.load(slot) == null }
    }
}
