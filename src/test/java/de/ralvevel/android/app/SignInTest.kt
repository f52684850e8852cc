/*
 * Robolectric tests of sign-in and registration through MainActivity against the AppHost backend.
 * Each flow is tried once accepted and once refused, and the refusal must show the server's own
 * message. Private helpers open each form from the landing screen and fill the registration
 * fields.
 */
package de.ralvevel.android.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import de.ralvevel.android.R
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.field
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

/** A3 sign in, A4 register, each with the server's refusal shown as its message. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun openSignIn() {
        compose.waitForText(compose.text(R.string.auth_start_free_short))
        compose.tap(compose.text(R.string.action_sign_in))
        compose.waitForText(compose.text(R.string.field_password))
    }

    private fun openRegister() {
        compose.waitForText(compose.text(R.string.auth_start_free_short))
        // On the landing screen the start-free button opens registration. The first-name field
        // shows the form has appeared.
        compose.tap(compose.text(R.string.auth_start_free_short))
        compose.waitForText(compose.text(R.string.auth_first_name))
    }

    /**
     * Fills every field with fixed values. The password and its confirmation match, so only the
     * e-mail can be refused.
     */
    private fun register(email: String) {
        compose.field(compose.text(R.string.auth_first_name)).performTextInput("Bea")
        compose.field(compose.text(R.string.auth_last_name)).performTextInput("Berg")
        compose.field(compose.text(R.string.field_email)).performTextInput(email)
        compose.field(compose.text(R.string.field_password)).performTextInput("pw-123456")
        compose.field(compose.text(R.string.field_password_confirm)).performTextInput("pw-123456")
        compose.tap(compose.text(R.string.auth_create_account))
    }

    @Test
    fun a3SignInOpensShell() {
        // The shared signIn helper carries the whole check of signing in and reaching the shell.
        compose.signIn(host)
    }

    @Test
    fun a3WrongPasswordShowsServerMessage() {
        host.backend.addAccount("ada@example.org", "secret-pass")
        openSignIn()
        compose.field(compose.text(R.string.field_email)).performTextInput("ada@example.org")
        compose.field(compose.text(R.string.field_password)).performTextInput("wrong-pass")
        compose.tap(compose.text(R.string.action_sign_in))
        // The text is the server's message for the wrong password, shown as it came.
        compose.waitForText("E-mail or password is wrong.")
    }

    @Test
    fun a4RegisterCreatesAccount() {
        openRegister()
        register("bea@example.org")
        compose.waitForText(compose.text(R.string.auth_register_success))
        // The account now exists on the server and carries the first name typed into the form.
        assertEquals("Bea", host.backend.accountByEmail("bea@example.org")?.firstName)
    }

    @Test
    fun a4RejectedFieldShowsServerMessage() {
        // Registering the address first makes the server refuse the form's e-mail.
        host.backend.addAccount("bea@example.org", "secret-pass")
        openRegister()
        register("bea@example.org")
        compose.waitForText("This e-mail address is already registered.")
    }
}
