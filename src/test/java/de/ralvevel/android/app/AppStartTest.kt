/*
 * Robolectric tests of what MainActivity shows at start. The cases are signed out, with a session
 * stored beforehand, with a failing server, and with different latest versions. A setup rule
 * between the host rule and the activity rule prepares the backend per test method. MainActivity
 * therefore starts against that state. Tests check the first screen and the requests the backend
 * recorded.
 */
package de.ralvevel.android.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.hasNoText
import de.ralvevel.android.stubs.tap
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** A1 start: signed out, with a stored session, with a failing server; A2's version rule at start. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    // What the server and the stored session look like before MainActivity starts, per test.
    private val before = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                when (description.methodName) {
                    "a1StoredSessionOpensShell" -> {
                        host.backend.addAccount("ada@example.org", "secret-pass")
                        // Signing in before the activity exists leaves the stored session that the
                        // app should resume.
                        runBlocking { RalveVelApi.shared.login("ada@example.org", "secret-pass", host.backend.baseUrl) }
                    }
                    "a1FailingServerShowsConnectionErrorUntilItAnswers" -> host.backend.failing = true
                    "newerVersionComparesByNumberNotText" -> host.backend.latestVersion = "1.0.100"
                    "olderVersionShowsNoUpdate" -> host.backend.latestVersion = "1.0.3"
                }
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(before).around(compose)

    @Test
    fun a1SignedOutShowsLanding() {
        compose.waitForText(compose.text(R.string.auth_start_free_short))
        // The landing screen must come after the app asked the server for the current user.
        assertTrue(host.backend.requests.contains("GET api/v1/me.php"))
    }

    @Test
    fun a1StoredSessionOpensShell() {
        compose.waitForText(compose.text(R.string.nav_dashboard))
        assertTrue(compose.hasNoText(compose.text(R.string.auth_start_free_short)))
    }

    @Test
    fun a1FailingServerShowsConnectionErrorUntilItAnswers() {
        compose.waitForText(compose.text(R.string.action_check_again))
        host.backend.failing = false
        // Once the server answers again, Check again must lead on to the landing screen.
        compose.tap(compose.text(R.string.action_check_again))
        compose.waitForText(compose.text(R.string.auth_start_free_short))
    }

    @Test
    fun newerVersionComparesByNumberNotText() {
        compose.waitForText(compose.text(R.string.update_available_title))
    }

    @Test
    fun olderVersionShowsNoUpdate() {
        compose.waitForText(compose.text(R.string.auth_start_free_short))
        // Waits until the version request has gone out, so the missing prompt is not just a check
        // that has not run yet.
        compose.waitUntil(5_000) { host.backend.requests.any { it.startsWith("GET api/v1/app_version.php") } }
        compose.waitForIdle()
        assertTrue(compose.hasNoText(compose.text(R.string.update_available_title)))
    }
}
