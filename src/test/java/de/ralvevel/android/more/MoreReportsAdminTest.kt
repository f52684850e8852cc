/*
 * Covers the Reports and Admin pages for an admin account. The @Before marks the stored account as
 * admin before signing in. m11 builds a finished game night through RalveVelApi directly and then
 * reads the computed report. m12 changes another account from the admin list and checks the
 * backend's account object.
 */
package de.ralvevel.android.more

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.api.addScoreRound
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.sessionsState
import de.ralvevel.android.stubs.signIn
import de.ralvevel.android.stubs.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** More > Reports and Admin (M11, M12) for an admin, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoreReportsAdminTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Before
    fun signInAsAdmin() {
        // The admin flag is set on the stored account before compose.signIn runs.
        host.backend.addAccount("ada@example.org", "secret-pass", "Ada", "Lovelace").isAdmin = true
        compose.signIn(host)
    }

    @Test
    fun m11_reportsReflectTheRoundsEntered() {
        host.backend.sessionsState.games[7] = Game(id = 7, name = "Carcassonne", scoreProfile = "simple_points")
        runBlocking {
            // Calls go straight to the API client, not the UI, so the report data exists before
            // the Reports page is opened.
            val api = RalveVelApi.shared
            val base = host.backend.baseUrl
            val grace = api.createPlayer(base, "Grace", "").players.single { it.name == "Grace" }.id
            val alan = api.createPlayer(base, "Alan", "").players.single { it.name == "Alan" }.id
            val session = api.createGameNight(base, "Friday", listOf(grace, alan), listOf(7), startGameId = 7).session!!.id
            // Totals are 30 + 5 = 35 for Grace and 12 + 40 = 52 for Alan, so the report shows high
            // 52, low 35 and Alan as the single winner.
            listOf(mapOf(grace to 30, alan to 12), mapOf(grace to 5, alan to 40)).forEach { points ->
                val revision = api.sessionDetail(base, session).scoreContract.revision
                // addScoreRound takes the revision the session detail reports at that moment, so
                // it is fetched anew for every round; scores are keyed by player id as a string.
                api.addScoreRound(base, session, revision, JsonObject(mapOf(
                    "scores" to JsonObject(points.entries.associate { (id, value) -> id.toString() to JsonPrimitive(value) }),
                )))
            }
            api.endSession(base, session)
        }
        compose.openMore("Reports")
        compose.waitForText("Carcassonne")
        compose.waitForText("2 players · high 52 · low 35")
        compose.waitForText("Alan (1 wins)")

        compose.click("Carcassonne")
        compose.click("Best scores")
        compose.waitForText("1 sessions")
    }

    @Test
    fun m12_adminActionChangesTheUserItNames() {
        val bob = host.backend.addAccount("bob@example.com", "bob-secret", "Bob", "Builder").also { it.verified = false }
        compose.openMore("Admin")
        compose.waitForText("bob@example.com · Not verified")
        compose.click("Verify")
        compose.waitForText("Updated Bob.")
        assertTrue(bob.verified)
        compose.waitForText("bob@example.com · Verified")
    }
}
