package de.ralvevel.android.account

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import de.ralvevel.android.R
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.service.PasskeyService
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.Account
import de.ralvevel.android.stubs.backend.acceptsTwoFactorCode
import de.ralvevel.android.stubs.backend.mail
import de.ralvevel.android.stubs.backend.totp
import de.ralvevel.android.stubs.field
import de.ralvevel.android.stubs.hasNoText
import de.ralvevel.android.stubs.tap
import de.ralvevel.android.stubs.text
import de.ralvevel.android.stubs.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Account jobs A2, A5–A11 and the passkey sign-in (A12), through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * AppHost is the outermost rule in the chain, so the setup rule and the activity rule both run
     * inside it and read host.backend there.
     */
    private val host = AppHost()
    // The launch intent; tests that start from a link set its data before MainActivity starts.
    private val launch = Intent(Intent.ACTION_VIEW).setClassName("de.ralvevel.android", MainActivity::class.java.name)
    /**
     * The scenario rule is built on the same Intent object as launch. Data that the setup rule
     * assigns to launch is therefore seen by the activity, because the activity rule starts it
     * later, innermost in the chain.
     */
    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launch)) { rule ->
        var activity: MainActivity? = null
        // onActivity hands over the running activity so the provider can return it. The !! below
        // fails the rule at once if no activity was delivered.
        rule.scenario.onActivity { activity = it }
        activity!!
    }
    /**
     * Set anew by the setup rule before every test, so each test gets its own Ada from a fresh
     * backend.
     */
    private lateinit var ada: Account

    /**
     * The setup branches on description.methodName. Renaming a test without changing its name
     * string here silently drops that test's setup.
     */
    private val before = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                val backend = host.backend
                // Every test starts with Ada registered and verified. Individual tests then change
                // her fields, such as verified or twoFactorEnabled, or add further accounts.
                ada = backend.addAccount("ada@example.org", "secret-pass", "Ada", "Lovelace")
                val name = description.methodName
                when {
                    // A newer latest version makes the update prompt appear at start. The test
                    // name says Later can dismiss it.
                    name == "a2LaterDismissesNewerVersion" -> backend.latestVersion = "1.0.30"
                    // Raising the minimum supported version turns the prompt into a required
                    // update, which offers no Later button.
                    name == "a2RequiredUpdateCannotBeDismissed" -> backend.minimumSupportedVersion = "1.0.23"
                    // Ada is made unverified and a token is mapped to her id. MainActivity then
                    // starts on the verify link carrying that token, so confirming it flips her
                    // verified flag.
                    name == "a8VerifyLinkConfirmsEmail" -> {
                        ada.verified = false
                        backend.mail.verifyTokens["mailed-token"] = ada.id
                        launch.data = Uri.parse("https://appsite.example/verify.php?token=mailed-token")
                    }
                    // Both a9 and a10 tests start already signed in. Notification permission is
                    // granted up front, so the push offer does not cover the screen they check.
                    name.startsWith("a9") || name.startsWith("a10") -> runBlocking {
                        // Ada is signed in on this device and allows notifications (no push offer covers the screen).
                        shadowOf(host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                        // Signing in through the shared API before the activity exists leaves a
                        // session that the app finds at start.
                        RalveVelApi.shared.login(ada.email, ada.password, backend.baseUrl)
                        // Only a10 turns on biometric unlock, so only a10 starts on the lock
                        // screen.
                        if (name.startsWith("a10")) AppSettings(host.context).setUseBiometricUnlock(true)
                        // takeIf yields null for a10, so launch.data is cleared there. Only a9
                        // opens the change-email page, with a token the backend never issued.
                        launch.data = Uri.parse("https://appsite.example/user/change_email.php?token=never-mailed")
                            .takeIf { name.startsWith("a9") }
                    }
                    // Registers a real passkey for Ada through the same begin, create and finish
                    // calls the app makes, then signs out. The app starts signed out with a
                    // passkey on the device.
                    name.startsWith("a12") -> runBlocking {
                        // Ada made a passkey on this device earlier (as the More tab does), then signed out.
                        val api = RalveVelApi.shared
                        api.login(ada.email, ada.password, backend.baseUrl)
                        val options = api.beginPasskeyRegistration(backend.baseUrl).publicKey
                        // The server's options are turned back into JSON text because
                        // createPasskey takes a string, not a JsonObject.
                        val passkey = PasskeyService(host.context).createPasskey(Json.encodeToString(JsonObject.serializer(), options))
                        api.finishPasskeyRegistration(backend.baseUrl, passkey.credentialId, passkey.attestationObject, passkey.clientDataJson)
                        api.logout(backend.baseUrl)
                    }
                }
                // The setup runs before base.evaluate, which starts the activity rule and then the
                // test body.
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(before).around(compose)

    /**
     * Waits for the landing screen, opens sign-in and waits for its password field, then types
     * only the e-mail. Callers choose the next step: a password, forgot password, resend or
     * passkey.
     */
    private fun openSignIn(email: String) {
        compose.waitForText(compose.text(R.string.auth_start_free_short))
        compose.tap(compose.text(R.string.action_sign_in))
        compose.waitForText(compose.text(R.string.field_password))
        compose.field(compose.text(R.string.field_email)).performTextInput(email)
    }

    private fun signInWithPassword(email: String, password: String) {
        openSignIn(email)
        compose.field(compose.text(R.string.field_password)).performTextInput(password)
        compose.tap(compose.text(R.string.action_sign_in))
    }

    @Test
    fun a2LaterDismissesNewerVersion() {
        compose.waitForText(compose.text(R.string.update_available_title))
        compose.onNodeWithText(compose.text(R.string.action_later)).performClick()
        // The title must disappear within five seconds of tapping Later.
        compose.waitUntil(5_000) { compose.hasNoText(compose.text(R.string.update_available_title)) }
    }

    @Test
    fun a2RequiredUpdateCannotBeDismissed() {
        compose.waitForText(compose.text(R.string.update_available_title))
        // Checked as soon as the prompt shows: a required update offers no way to dismiss it.
        assertTrue(compose.hasNoText(compose.text(R.string.action_later)))
    }

    @Test
    fun a5ForgotPasswordShowsAnswerAndMailsLink() {
        openSignIn(ada.email)
        compose.tap(compose.text(R.string.auth_forgot_password))
        compose.tap(compose.text(R.string.auth_send_reset_link))
        compose.waitForText(compose.text(R.string.auth_forgot_success))
        // Exactly one reset was mailed, and it went to Ada's address.
        assertEquals(listOf(ada.email), host.backend.mail.passwordResets)
    }

    @Test
    fun a6ResendVerificationShowsErrorForConfirmedAddressElseSends() {
        // Bob is unverified while Ada is verified. A resend therefore fails for Ada's address and
        // succeeds for Bob's.
        val bob = host.backend.addAccount("bob@example.org", "secret-pass").apply { verified = false }
        openSignIn(ada.email)
        compose.tap(compose.text(R.string.auth_resend_link))
        compose.tap(compose.text(R.string.auth_resend_link))
        compose.waitForText("This e-mail address is already confirmed.")
        compose.field(compose.text(R.string.field_email)).performTextReplacement(bob.email)
        compose.tap(compose.text(R.string.auth_resend_link))
        compose.waitForText(compose.text(R.string.auth_resend_success))
        // Only Bob's id got a verification token, so the attempt for Ada's confirmed address
        // mailed nothing.
        assertEquals(listOf(bob.id), host.backend.mail.verifyTokens.values.toList())
    }

    @Test
    fun a7TwoFactorSignInRefusesWrongCodeThenOpensShell() {
        ada.twoFactorSecret = "JBFHX9CSUMMI2IFV"
        ada.twoFactorEnabled = true
        signInWithPassword(ada.email, ada.password)
        compose.waitForText(compose.text(R.string.field_code))
        // Picks whichever of the two codes Ada's secret refuses. The wrong-code step then holds
        // whatever the current one-time code happens to be.
        compose.field(compose.text(R.string.field_code)).performTextInput(listOf("000000", "111111").first { !ada.acceptsTwoFactorCode(it) })
        compose.tap(compose.text(R.string.action_verify_code))
        compose.waitForText("The code is not valid.")
        // totp computes the currently valid code from the same secret the backend checks against.
        compose.field(compose.text(R.string.field_code)).performTextReplacement(totp(ada.twoFactorSecret!!))
        compose.tap(compose.text(R.string.action_verify_code))
        // The More tab label shows only once the signed-in shell is open.
        compose.waitForText(compose.text(R.string.nav_more))
    }

    @Test
    fun a8VerifyLinkConfirmsEmail() {
        compose.waitForText("Your e-mail address is confirmed.")
        // The backend account itself is now verified, not just the message on screen.
        assertTrue(ada.verified)
    }

    @Test
    fun a9UnknownChangeLinkShowsTheErrorAndCanBeLeft() {
        // The link's token was never issued (MoreAccountTest's m5 follows a mailed one to the new address).
        compose.waitForText(compose.text(R.string.email_change_new))
        compose.field(compose.text(R.string.email_change_new)).performTextInput("ada@example.com")
        compose.field(compose.text(R.string.email_change_repeat)).performTextInput("ada@example.com")
        // Confirming sends the unknown token, and the server answers with the expired-or-unknown
        // error.
        compose.tap(compose.text(R.string.common_confirm))
        compose.waitForText("This link is unknown or has expired.")
        compose.tap(compose.text(R.string.action_cancel))
        compose.waitForText(compose.text(R.string.nav_more))
        // Cancelling leaves for the shell, and Ada's address on the server is unchanged.
        assertEquals("ada@example.org", ada.email)
    }

    @Test
    fun a10BiometricLockStaysAfterCancelAndOpensOnSuccess() {
        compose.waitForText(compose.text(R.string.action_unlock))
        compose.tap(compose.text(R.string.action_unlock))
        // The prompt is answered with a user cancel on the UI thread, where the shadow expects it.
        compose.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
        compose.tap(compose.text(R.string.action_try_again))
        // Checked right after Try again, before any success: the cancel alone must not open the
        // shell.
        assertTrue(compose.hasNoText(compose.text(R.string.nav_more)))
        // Only a successful authentication of the current prompt session opens the shell.
        compose.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        compose.waitForText(compose.text(R.string.nav_more))
    }

    @Test
    fun a11PushOfferGrantedRegistersTheToken() {
        signInWithPassword(ada.email, ada.password)
        compose.waitForText(compose.text(R.string.push_permission_title))
        // The system dialog answers yes.
        shadowOf(host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText(compose.text(R.string.action_enable_push)).performClick()
        // Polls for up to ten seconds. Each round lets pending UI work finish, then reads Ada's
        // tokens under the backend's monitor.
        compose.waitUntil(10_000) { compose.waitForIdle(); synchronized(host.backend) { ada.pushTokens.isNotEmpty() } }
    }

    @Test
    fun a11PushOfferRefusedTurnsPushOff() {
        signInWithPassword(ada.email, ada.password)
        compose.waitForText(compose.text(R.string.push_permission_title))
        compose.onNodeWithText(compose.text(R.string.action_enable_push)).performClick()
        compose.runOnUiThread {
            // The last permission request the activity made is answered by hand with a denial,
            // like the system dialog would.
            val request = shadowOf(compose.activity).lastRequestedPermission
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForText(compose.text(R.string.shell_notifications_denied))
        // A refusal must both switch the push setting off and leave Ada with no registered token.
        assertTrue(!runBlocking { AppSettings(host.context).pushNotificationsEnabled() } && ada.pushTokens.isEmpty())
    }

    @Test
    fun a12PasskeySignsInRegisteredAccount() {
        openSignIn(ada.email)
        // Ada's passkey from the setup signs her in without a password, reaching the shell.
        compose.tap(compose.text(R.string.auth_sign_in_passkey))
        compose.waitForText(compose.text(R.string.nav_more))
    }

    @Test
    fun a12AccountWithoutPasskeyGetsMessage() {
        host.backend.addAccount("bob@example.org", "secret-pass")
        openSignIn("bob@example.org")
        compose.tap(compose.text(R.string.auth_sign_in_passkey))
        // Bob has no passkey, so the app reports that none is available and stays on the sign-in
        // screen.
        compose.waitForText(compose.text(R.string.passkey_unavailable))
        assertTrue(compose.hasNoText(compose.text(R.string.nav_more)))
    }
}
