/*
 * Exercises the More tab's account pages end to end. @Before signs in, and each test opens a page
 * with openMore and drives it with click, field and waitFor. Each test then checks the effect on
 * the Account object or the backend maps the app's requests changed. Several tests switch
 * host.backend.failing or feed activity results through Robolectric shadows to cover error
 * messages, file pickers and external links. Account fields are read directly, so the assertions
 * see the server side rather than the screen.
 */
package de.ralvevel.android.more

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.graphics.blue
import androidx.core.graphics.red
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ViewModelProvider
import de.ralvevel.android.app.AppState
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.service.ThemePreference
import de.ralvevel.android.core.starts.StartDraftStore
import de.ralvevel.android.core.starts.StartScope
import de.ralvevel.android.core.starts.StartSlots
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.Account
import de.ralvevel.android.stubs.backend.mail
import de.ralvevel.android.stubs.backend.passkeyIds
import de.ralvevel.android.stubs.backend.profileImages
import de.ralvevel.android.stubs.backend.totp
import de.ralvevel.android.stubs.field
import de.ralvevel.android.stubs.signIn
import de.ralvevel.android.stubs.waitForText
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The More tab's account jobs (M1 to M10, A13) through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoreAccountTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Host wraps the compose rule, so the backend is up before MainActivity starts and is torn
     * down after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private lateinit var account: Account

    @Before
    fun signIn() {
        account = compose.signIn(host)
    }

    @Test
    fun m1_themeAppliesAtOnceAndPushRegistersAndDeregisters() {
        compose.openMore("Settings")
        compose.click("Dark")
        // The preference is read from AppSettings on every poll; runBlocking gives the suspending
        // call a coroutine to run in.
        compose.waitFor { runBlocking { AppSettings(host.context).themePreference() } == ThemePreference.Dark }

        compose.click("Push notifications")
        // The push switch is not touched again after the failure, so the second save retries the
        // same registration.
        host.backend.failing = true
        compose.click("Save settings")
        compose.waitForText("The server is unavailable.")
        host.backend.failing = false
        compose.click("Save settings")
        compose.waitForText("Settings saved.")
        // Exactly one push token must be registered, and its stored flag must be true.
        val token = account.pushTokens.keys.single()
        assertEquals(true, account.pushTokens[token])

        compose.click("Push notifications")
        compose.click("Save settings")
        compose.waitFor { account.pushTokens.isEmpty() }
    }

    @Test
    fun m2_profileIsSavedOnTheServer() {
        compose.openMore("Profile")
        // Clearing the field lets the server refuse the save; the message shown names its field
        // key first_name.
        compose.field("First name").performTextReplacement("")
        compose.click("Save profile")
        compose.waitForText("first_name is required.")

        compose.field("First name").performTextReplacement("Augusta")
        compose.field("Birthdate (YYYY-MM-DD)").performTextReplacement("1815-12-10")
        compose.click("Save profile")
        compose.waitFor { account.firstName == "Augusta" }
        // The birthdate is kept in the account's extra JSON, so it is read back as a JSON
        // primitive's content.
        assertEquals("1815-12-10", account.extra["birthdate"]?.jsonPrimitive?.content)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes and crops real pixels
    fun m3_photoIsCroppedAndUploaded() {
        compose.openMore("Profile")
        compose.click("Change photo")
        val activity = shadowOf(compose.activity)
        // The photo picker is launched for a result, and its request must be a GET_CONTENT intent.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // A 40 by 30 image filled completely with blue, so any crop of it is still pure blue.
        val blue = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = Color.BLUE; fillRect(0, 0, 40, 30) } }
        val picture = File(host.context.cacheDir, "picture.png").also { ImageIO.write(blue, "png", it) }
        // Returns the PNG's file Uri as the picked content; the page then offers the Upload step.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.waitForText("Upload")
        compose.click("Upload")

        compose.waitForText("Profile picture saved.")
        assertNotNull(host.backend.profileImages()[account.id])
        // The picture shows as the server hands it out: its middle is the picked blue.
        // (captureToImage waits for a draw pass that Robolectric never runs, so the window is drawn in software.)
        compose.waitFor {
            // The centre of the photo node in window coordinates is the pixel sampled below.
            val middle = compose.onNode(hasContentDescription("Profile photo")).fetchSemanticsNode().boundsInWindow.center
            val pixel = compose.activity.window.decorView.drawToBitmap().getPixel(middle.x.toInt(), middle.y.toInt())
            // Colour channels run from 0 to 255: a strong blue with almost no red counts as the
            // picked colour, leaving room for scaling and compression.
            pixel.blue > 200 && pixel.red < 50
        }
    }

    @Test
    fun m4_passwordChangeNeedsTheCurrentPassword() {
        compose.openMore("Profile")
        // All three fields are filled with a wrong current password first, so only the server's
        // check can refuse the change.
        compose.field("Current password").performTextInput("not-my-password")
        compose.field("New password").performTextInput("new-secret-pass")
        compose.field("Repeat new password").performTextInput("new-secret-pass")
        compose.click("Change password")
        compose.waitForText("The current password is wrong.")

        // performTextReplacement swaps the whole field, whereas performTextInput would append to
        // the wrong password.
        compose.field("Current password").performTextReplacement("secret-pass")
        compose.click("Change password")
        compose.waitForText("Your password has been changed.")
        assertEquals("new-secret-pass", account.password)
    }

    @Test
    fun m5_emailChangeLinkLeadsToTheNewAddress() {
        compose.openMore("Profile")
        compose.click("Change e-mail address")
        compose.waitForText("We sent a link to ada@example.org.")
        // Asking for the change must produce exactly one token in the backend's outgoing mail.
        val token = host.backend.mail.emailChangeTokens.keys.single()

        // The link is handed to the activity's own AppState, fetched from its ViewModelProvider on
        // the UI thread, as if the app had been opened from the mail.
        compose.runOnUiThread {
            ViewModelProvider(compose.activity)[AppState::class.java]
                .handleIncomingUri(Uri.parse("https://appsite.example/user/change_email.php?token=$token"))
        }
        compose.field("New e-mail").performTextInput("ada@new.example")
        // A mismatched repeat must be refused before the address changes.
        compose.field("Repeat new e-mail").performTextInput("ada@other.example")
        compose.click("Confirm")
        compose.waitForText("The e-mail addresses do not match.")
        compose.field("Repeat new e-mail").performTextReplacement("ada@new.example")
        compose.click("Confirm")
        compose.waitFor { account.email == "ada@new.example" }
    }

    @Test
    fun m6_twoFactorIsSetUpEnabledAndDisabledWithCodes() {
        compose.openMore("Profile")
        compose.click("Set up two-factor")
        // Setting up two-factor stores a fresh secret on the account; the page must then show that
        // same secret.
        compose.waitFor { account.twoFactorSecret != null }
        val secret = account.twoFactorSecret!!
        compose.waitForText(secret)

        compose.field("Code").performTextInput("12345x")
        compose.click("Turn on two-factor")
        compose.waitForText("The code is not valid.")
        // totp computes the current code from the stored secret, so the second attempt is valid.
        compose.field("Code").performTextReplacement(totp(secret))
        compose.click("Turn on two-factor")
        compose.waitForText("Two-factor authentication is now on.")
        assertTrue(account.twoFactorEnabled)
        // The turn-off fields come with the security status that is reloaded after the message.
        compose.waitForText("Turn off two-factor")
        // The matchers select editable fields labelled Password and Code; [0] takes the first in
        // tree order because the page may hold more than one such field.
        compose.onAllNodes(hasText("Password") and hasSetTextAction())[0].performTextInput("secret-pass")
        compose.onAllNodes(hasText("Code") and hasSetTextAction())[0].performTextInput(totp(secret))
        compose.click("Turn off two-factor")
        compose.waitForText("Two-factor authentication is now off.")
        assertTrue(!account.twoFactorEnabled)
    }

    @Test
    fun m7_passkeyIsRegisteredFromTheProfile() {
        compose.openMore("Profile")
        // The passkey count starts at zero for this account.
        compose.waitForText("0")
        compose.click("Add a passkey")
        compose.waitForText("Passkey created.")
        assertEquals(1, account.passkeyIds.size)
        // The Passkeys count follows without opening the page again.
        compose.waitForText("1")
    }

    @Test
    fun m8_exportIsWrittenToThePickedFile() {
        compose.openMore("Profile")
        compose.click("Export my data")
        val activity = shadowOf(compose.activity)
        // The document request may start after the click returns, so the test polls for it before
        // taking it.
        compose.waitFor { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = Uri.parse("content://documents.test/export.json")
        val written = ByteArrayOutputStream()
        // Writes to the target Uri go into the in-memory stream, which the assertion then
        // searches.
        shadowOf(host.context.contentResolver).registerOutputStream(target, written)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))

        compose.waitForText("Account export saved.")
        // The check expects pretty-printed JSON, with a space after the colon.
        assertTrue(written.toString(Charsets.UTF_8).contains("\"email\": \"ada@example.org\""))
    }

    @Test
    fun m9_deletionNeedsConfirmationThenRemovesAccountAndDrafts() {
        val drafts = StartDraftStore(File(host.context.noBackupFilesDir, "start-drafts"))
        // A stored start draft that deleting the account must remove along with it.
        drafts.prepare(StartScope.create(host.backend.baseUrl, account.id, StartSlots.Meeting), "api/v1/game_nights.php", "{}", System.currentTimeMillis() / 1000)
        compose.openMore("Profile")
        compose.onAllNodes(hasText("Password") and hasSetTextAction())[0].performTextInput("secret-pass")
        compose.click("Delete account")
        // Without the typed confirmation, the first tap only asks for it, and the account still
        // exists.
        compose.waitForText("Type DELETE to confirm the deletion.")
        assertNotNull(host.backend.accounts[account.id])

        compose.field("Type DELETE to confirm").performTextInput("DELETE")
        compose.click("Delete account")
        // Back on the sign-in screen, the account must be gone and no draft may be left as a .json
        // file in the start-drafts folder.
        compose.waitForText("Sign in")
        assertTrue(account.id !in host.backend.accounts)
        assertTrue(File(host.context.noBackupFilesDir, "start-drafts").listFiles()!!.none { it.extension == "json" })
    }

    @Test
    fun m10_supportLinkOpensAtTheServer() {
        compose.openMore("Support")
        compose.click("Help and contact")
        val activity = shadowOf(compose.activity)
        // The browser intent is started asynchronously, so the test waits until one is recorded.
        compose.waitFor { activity.peekNextStartedActivity() != null }
        // Any trailing slash is trimmed from the base URL, so joining it with /support.php never
        // yields a double slash.
        assertEquals(host.backend.baseUrl.trimEnd('/') + "/support.php", activity.nextStartedActivity.dataString)
    }

    @Test
    fun a13_signOutWithoutAdminPageForNonAdmins() {
        compose.openMore()
        compose.waitForText("Sign out")
        // No node may read Admin for an account without the admin flag.
        assertTrue(compose.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
        compose.click("Sign out")
        compose.waitForText("Sign in")
        // Signing out must end the session on the server, not only on the device.
        assertTrue(host.backend.sessions.isEmpty())
    }
}
