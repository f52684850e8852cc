/*
 * Runs the sessions scenarios end to end on Robolectric. Each test starts MainActivity over the
 * seeded backend, moves through the Compose UI by test tags and texts, and then checks the stored
 * nights, sessions and requests. The rule chain fixes the setup order: host, then the seed
 * (account, players, a Skyjo session), then the link rule that may turn the launch intent into a
 * session link, and last the Compose rule that launches the activity. Every scroll and tap in the
 * private helpers polls with a 10 s limit, because lists load asynchronously.
 */
package de.ralvevel.android.sessions

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import de.ralvevel.android.R
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.ScoreSheetCategory
import de.ralvevel.android.core.model.ScoreSheetSection
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.StoredPlayer
import de.ralvevel.android.stubs.backend.StoredSession
import de.ralvevel.android.stubs.backend.playersState
import de.ralvevel.android.stubs.backend.sessionsState
import de.ralvevel.android.stubs.field
import de.ralvevel.android.stubs.tap
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** S1–S4 and S9: nights, a night's detail, the generic score sheet, Tichu and session links, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionsJobsTest {
    private val host = AppHost()
    /**
     * The game's score profile decides the screen that s3 and s9 land on. The three players sit in
     * the order listed.
     */
    private val seed = GameSessionSeed(host, Game(7, "Skyjo", scoreProfile = "skyjo"), listOf("Ada", "Grace", "Linus"))
    // The launch intent; s9 starts MainActivity from a session link.
    private val launch = Intent(Intent.ACTION_MAIN).setClassName("de.ralvevel.android", MainActivity::class.java.name)
    /**
     * Changes the shared launch intent before the Compose rule launches the activity. It must stay
     * inside the seed rule, because the link needs seed.sessionId, which is zero until before()
     * has run.
     */
    private val link = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // Only tests whose method name starts with s9 open from a view intent; all others
                // keep the main action.
                if (description.methodName.startsWith("s9")) {
                    launch.setAction(Intent.ACTION_VIEW).data = Uri.parse("ralvevel://session/${seed.sessionId}")
                }
                base.evaluate()
            }
        }
    }
    /**
     * Wraps an ActivityScenarioRule on the shared intent. The lambda hands the running activity to
     * the Compose rule by reading it from the scenario.
     */
    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launch)) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(seed).around(link).around(compose)

    /**
     * Both getters read the backend on each use, so they see its current state. getValue throws if
     * the seeded session is missing.
     */
    private val state get() = host.backend.sessionsState
    private val session get() = state.sessions.getValue(seed.sessionId)

    private fun sessionsTab() {
        compose.waitForText(compose.text(R.string.nav_sessions))
        compose.onAllNodesWithText(compose.text(R.string.nav_sessions))[0].performClick()
    }

    /**
     * Matches the text only inside a dialog. This picks the confirm button when it has the same
     * label as the button that opened the dialog, as with ending a night.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Waits only until a node with the tag exists; it neither scrolls nor checks visibility.
     */
    private fun tagged(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the list tagged [list] to the node tagged [tag] and taps it. */
    private fun tapIn(list: String, tag: String) {
        scrollIn(list, hasTestTag(tag))
        tapWhenEnabled(compose.onNodeWithTag(tag))
    }

    /**
     * The text match is limited to descendants of the list, so equal texts outside the list are
     * not picked.
     */
    private fun tapTextIn(list: String, text: String) {
        scrollIn(list, hasText(text))
        tapWhenEnabled(compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag(list))))
    }

    /** Controls stay disabled while the screen loads or stores. */
    private fun tapWhenEnabled(node: SemanticsNodeInteraction) {
        // assertIsEnabled throws while the node is disabled, and runCatching turns that into
        // another poll until the 10 s limit.
        compose.waitUntil(10_000) { runCatching { node.assertIsEnabled() }.isSuccess }
        node.performClick()
    }

    /** Scrolls the list tagged [list] to a node matching [matcher], once the list has loaded it. */
    private fun scrollIn(list: String, matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the list or the matching node isn't there yet, so this
        // polls until a scroll succeeds or 10 s pass.
        runCatching { compose.onNodeWithTag(list).performScrollToNode(matcher) }.isSuccess
    }

    /**
     * Replaces each named player's points text, marks the finisher, then saves. Players not named
     * in points are left untouched.
     */
    private fun enterRound(points: Map<String, String>, finisher: String) {
        points.forEach { (name, value) ->
            scrollIn("score-workspace", hasTestTag("points-${seed.ids[name]}"))
            compose.onNodeWithTag("points-${seed.ids[name]}").performTextReplacement(value)
        }
        tapIn("score-workspace", "finisher-${seed.ids[finisher]}")
        tapIn("score-workspace", "save-round")
    }

    @Test
    fun s1CreateNightNeedsTwoPlayersThenEndIt() {
        sessionsTab()
        compose.tap(compose.text(R.string.sessions_create_night))
        compose.waitForText("Linus")
        compose.field(compose.text(R.string.sessions_night_title)).performTextInput("Saturday")
        compose.tap("Grace")
        compose.tap("Skyjo")
        tapWhenEnabled(compose.onNodeWithTag("create-night-submit").performScrollTo())
        // At this point fewer than two players are chosen, so the form shows its validation error
        // and no create request reaches the backend.
        compose.waitForText(compose.text(R.string.game_night_validation_error))
        assertFalse(host.backend.requests.contains("POST api/v1/game_nights.php"))

        // Toggling Grace again makes the choice the signed-in player plus Grace, and the stored
        // night's playerIds must list them in that order.
        compose.tap("Grace")
        tapWhenEnabled(compose.onNodeWithTag("create-night-submit").performScrollTo())
        // Polls until the create request has stored the night. single then fails if more than one
        // night has the title.
        compose.waitUntil(10_000) { state.nights.values.any { it.title == "Saturday" } }
        val night = state.nights.values.single { it.title == "Saturday" }
        assertEquals(listOf(seed.ids["Ada"], seed.ids["Grace"]), night.playerIds)
        tapTextIn("night-detail", compose.text(R.string.sessions_end_night))
        inDialog(compose.text(R.string.sessions_end_night)).performClick()
        // Polls the stored night read above until the end request clears active.
        compose.waitUntil(10_000) { !night.active }
        compose.waitForText(compose.text(R.string.feature_finished_514))
        // Tapping the text R.string.feature_finished_514 must bring the ended night's card into
        // the tree.
        compose.tap(compose.text(R.string.feature_finished_514))
        tagged("night-${night.id}")
    }

    @Test
    fun s2NightDetailEndsSessionAndHandsTheHostOver() {
        // Linking Grace's player to a second account makes her someone the host can be handed to.
        val grace = host.backend.addAccount("grace@example.com", "secret-pass", "Grace", "Hopper")
        host.backend.playersState.players.getValue(seed.ids.getValue("Grace")).linkedUserId = grace.id
        sessionsTab()
        tapIn("nights", "night-${seed.nightId}")
        scrollIn("night-detail", hasTestTag("session-${seed.sessionId}"))
        // The match is limited to this session's card, so the tap reaches that session's end
        // button.
        compose.onNode(hasText(compose.text(R.string.sessions_end_session)) and hasAnyAncestor(hasTestTag("session-${seed.sessionId}"))).performClick()
        inDialog(compose.text(R.string.sessions_end_session)).performClick()
        // The message stands in the night's header, above the session card.
        scrollIn("night-detail", hasText("Session ended."))
        // A set endedAt on the stored session shows that the end request reached the backend.
        assertNotNull(session.endedAt)

        tapTextIn("night-detail", compose.text(R.string.sessions_transfer_host))
        inDialog("Grace").performClick()
        compose.waitForText(compose.text(R.string.sessions_host_transferred, "Grace"))
        // The handover is checked on the stored night, not only through the message on screen.
        assertEquals(grace.id, state.nights.getValue(seed.nightId).hostAccountId)
    }

    @Test
    fun s3RoundsStaleRevisionAndDeletingOnlyTheNewest() {
        // Reaches the score workspace through the seed's navigation helper.
        seed.openSession(compose, "score-workspace")
        enterRound(mapOf("Ada" to "10", "Grace" to "20", "Linus" to "5"), finisher = "Ada")
        // Waiting for each stored round before typing the next keeps the two rounds in order.
        compose.waitUntil(10_000) { session.rounds.size == 1 }
        enterRound(mapOf("Ada" to "4", "Grace" to "8", "Linus" to "2"), finisher = "Linus")
        compose.waitUntil(10_000) { session.rounds.size == 2 }
        // The starter that the form shows is recorded: the first seat, then the next one.
        assertEquals(listOf(seed.ids["Ada"], seed.ids["Grace"]), session.rounds.map { it.starterPlayerId })
        // Only the newest round, round-2, offers a delete control; round-1 must have none.
        scrollIn("score-workspace", hasTestTag("round-2"))
        compose.onNode(hasTestTag("delete-round") and hasAnyAncestor(hasTestTag("round-2"))).assertExists()
        scrollIn("score-workspace", hasTestTag("round-1"))
        compose.onNode(hasTestTag("delete-round") and hasAnyAncestor(hasTestTag("round-1"))).assertDoesNotExist()

        // Another device saved meanwhile: the revision the app holds is stale.
        session.version += 1
        enterRound(mapOf("Ada" to "1"), finisher = "Grace")
        // The save must be refused: the conflict message shows and still only two rounds are
        // stored.
        compose.waitForText(compose.text(R.string.sessions_score_conflict))
        assertEquals(2, session.rounds.size)
        // Reloading picks up the current revision, so the delete that follows goes through and
        // leaves one round.
        compose.tap(compose.text(R.string.sessions_reload_sheet))
        tapIn("score-workspace", "delete-round")
        inDialog(compose.text(R.string.sessions_delete_round)).performClick()
        compose.waitUntil(10_000) { session.rounds.size == 1 }
    }

    @Test
    fun s3CategorySheetSavesByItself() {
        // A one-category template under the profile name makes a session with that profile show a
        // sheet of categories per player.
        state.sheetTemplates["catan_victory_points"] = listOf(
            ScoreSheetSection("points", "Points", listOf(ScoreSheetCategory("settlements", "Settlements", "count", pointsPerUnit = 1))),
        )
        val catan = Game(8, "Catan", scoreProfile = "catan_victory_points").also { state.games[it.id] = it }
        // A second session in the seeded night, with the same seats and the same host.
        val sheet = StoredSession(host.backend.newId(), seed.nightId, catan, "catan_victory_points", seed.ids.values.toList(), "2026-12-01T19:00:00Z", null, session.hostAccountId)
        state.sessions[sheet.id] = sheet
        sessionsTab()
        tapIn("nights", "night-${seed.nightId}")
        tapIn("night-detail", "session-${sheet.id}")
        // Sheet fields are tagged sheet-<playerId>:<categoryId>.
        val ada = "sheet-${seed.ids["Ada"]}:settlements"
        scrollIn("score-workspace", hasTestTag(ada))
        compose.onNodeWithTag(ada).performTextInput("4")
        // No save button is tapped: typing alone must reach the autosaved state and store 4
        // settlements for the player.
        compose.waitForText(compose.text(R.string.sessions_autosave_saved))
        assertEquals(mapOf("settlements" to 4), sheet.sheetValues[seed.ids["Ada"]])
    }

    @Test
    fun s4TichuRoundScoresTheTeams() {
        val owner = host.backend.accountByEmail("ada@example.org")!!
        // A fourth player completes two teams of two.
        val margaret = host.backend.newId().also { host.backend.playersState.players[it] = StoredPlayer(it, owner.id, "Margaret", null) }
        val players = seed.ids.values.toList() + margaret
        val tichu = Game(9, "Tichu", scoreProfile = "tichu_team_round").also { state.games[it.id] = it }
        val round = StoredSession(host.backend.newId(), seed.nightId, tichu, "tichu_team_round", players, "2026-12-01T20:00:00Z", null, owner.id)
        state.sessions[round.id] = round
        sessionsTab()
        tapIn("nights", "night-${seed.nightId}")
        tapIn("night-detail", "session-${round.id}")
        scrollIn("score-workspace", hasTestTag("tichu-cards"))
        compose.onNodeWithTag("tichu-cards").performTextReplacement("70")
        // Only the card points and one successful Tichu call are entered before saving.
        tapIn("score-workspace", "call-${seed.ids["Ada"]}-tichu_success")
        tapIn("score-workspace", "save-tichu")
        compose.waitUntil(10_000) { round.rounds.size == 1 }
        // The first and third seats (Ada, Linus) are team A: 70 card points and Ada's Tichu; team B gets the other 30.
        assertEquals(listOf(170, 30, 170, 30), round.rounds.single().scores.map { it.points })
        // The round list shows each player's total as text.
        scrollIn("score-workspace", hasText("Ada: 170", substring = true))
    }

    @Test
    fun s9SessionLinkOpensTheSession() {
        // Nothing is tapped, because the link rule opened the session. The workspace and the
        // header for the active night must appear without navigation.
        tagged("score-workspace")
        compose.waitForText(compose.text(R.string.sessions_session_header, "Friday", compose.text(R.string.feature_active)))
    }
}
