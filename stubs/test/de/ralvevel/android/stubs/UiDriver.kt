// Host helpers for tests that drive the app as a person would: read its texts, fill labelled fields, sign in.
package de.ralvevel.android.stubs

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.ralvevel.android.R
import de.ralvevel.android.stubs.backend.Account

fun AndroidComposeTestRule<*, *>.text(id: Int, vararg args: Any): String = activity.getString(id, *args)

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    try {
        waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen shows: ${visibleTexts()}", timeout)
    }
}

fun AndroidComposeTestRule<*, *>.hasNoText(text: String, substring: Boolean = false): Boolean =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()

fun AndroidComposeTestRule<*, *>.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Taps the node showing [text] once it is shown and enabled (controls stay disabled while a screen loads). */
fun AndroidComposeTestRule<*, *>.tap(text: String) {
    waitForText(text)
    waitUntil(15_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

/** Makes an account on the backend stand-in and signs in with it from the landing screen; answers the push offer with "Later". */
fun AndroidComposeTestRule<*, *>.signIn(host: AppHost, email: String = "ada@example.org", password: String = "secret-pass"): Account {
    val account = host.backend.accountByEmail(email) ?: host.backend.addAccount(email, password, "Ada", "Lovelace")
    waitForText(text(R.string.auth_start_free_short))
    tap(text(R.string.action_sign_in))
    waitForText(text(R.string.field_password))
    field(text(R.string.field_email)).performTextInput(email)
    field(text(R.string.field_password)).performTextInput(password)
    tap(text(R.string.action_sign_in))
    waitForText(text(R.string.nav_more))
    // The push offer comes once per account and device.
    waitForIdle()
    if (!hasNoText(text(R.string.push_permission_title))) onNodeWithText(text(R.string.action_later)).performClick()
    return account
}
