/*
 * Drives the Players tab against host.backend. A rule chain creates and logs in Ada before
 * MainActivity starts. The tests seed players, friend links, requests, blocks and groups in
 * playersState and then work the UI through the private helpers. waitForText, click and select
 * poll for up to 30 seconds and scroll lazy lists, because rows below the fold are not composed.
 * Backend state is seeded under synchronized(host.backend), and the checks read the same
 * playersState to confirm what the UI changed.
 */
package de.ralvevel.android.players

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.ralvevel.android.app.MainActivity
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.visibleTexts
import de.ralvevel.android.stubs.backend.Account
import de.ralvevel.android.stubs.backend.PlayedSession
import de.ralvevel.android.stubs.backend.StoredFriendRequest
import de.ralvevel.android.stubs.backend.StoredGroup
import de.ralvevel.android.stubs.backend.StoredPlayer
import de.ralvevel.android.stubs.backend.playersState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The Players tab (P1–P8) through MainActivity against the backend stand-in, signed in as Ada.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayersTest {
    private val host = AppHost()
    private lateinit var ada: Account
    /**
     * Runs between host and compose in the chain: the account exists, notifications are granted
     * and the API login has finished before MainActivity launches.
     */
    private val signIn = object : ExternalResource() {
        override fun before() {
            ada = host.backend.addAccount("ada@example.com", "secret-pass", "Ada", "Lovelace")
            shadowOf(host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            runBlocking { RalveVelApi.shared.login(ada.email, ada.password, host.backend.baseUrl) }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(signIn).around(compose)

    /**
     * A getter, so every use reads host.backend.playersState afresh.
     */
    private val state get() = host.backend.playersState

    /** Waits until a node shows text, scrolling the lists on screen (rows below the fold are not composed). */
    private fun waitForText(text: String) = try {
        // A match counts if the text is composed anywhere, or if any lazy list on screen can
        // scroll to it; a failed scroll on one list just tries the next.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodes(hasScrollToIndexAction()).let { lists ->
                    lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
                }
        }
    } catch (timeout: ComposeTimeoutException) {
        // The timeout becomes an AssertionError naming the missing text and everything visible,
        // with the timeout as its cause.
        throw AssertionError("\"$text\" not shown; the screen shows: ${compose.visibleTexts()}", timeout)
    }

    private fun waitUntilGone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Clicks the index-th node showing text; a negative index counts from the last. */
    private fun click(text: String, index: Int = 0) {
        waitForText(text)
        val nodes = compose.onAllNodesWithText(text)
        // A negative index counts from the end: with three matches, -1 picks nodes[2].
        val node = if (index >= 0) nodes[index] else nodes[nodes.fetchSemanticsNodes().size + index]
        runCatching { node.performScrollTo() }
        // Buttons stay disabled while the tab or the detail loads.
        compose.waitUntil(30_000) { runCatching { node.assertIsEnabled() }.isSuccess }
        // performClick sends a touch at the node's centre, after any scroll and once the node is
        // enabled.
        node.performClick()
    }

    /** Ticks a player in the group dialog. */
    private fun pick(name: String) = compose.onNode(hasText(name) and isSelectable()).performClick()

    /** Selects a player by its name (the card's middle may hold a button). */
    private fun select(name: String) {
        waitForText(name)
        // The unmerged tree yields the name's own Text node, so the tap lands on the name rather
        // than the card's centre; the scroll is skipped where no scroll container holds it.
        compose.onAllNodesWithText(name, useUnmergedTree = true)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun player(owner: Account, name: String, email: String? = null, linkedTo: Account? = null) =
        synchronized(host.backend) {
            StoredPlayer(host.backend.newId(), owner.id, name, email, linkedUserId = linkedTo?.id).also { state.players[it.id] = it }
        }

    private fun befriend(other: Account) = synchronized(host.backend) {
        // A friendship is a friend link plus a player of Ada's linked to the other account and
        // named after its first and last name.
        state.friendLinks += state.link(ada.id, other.id)
        player(ada, "${other.firstName} ${other.lastName}", other.email, linkedTo = other)
    }

    private fun request(from: Account, to: Account) = synchronized(host.backend) {
        // The token is built from both ids, so a request from 3 to 1 gets token-3-1, and the
        // request map is keyed by it.
        StoredFriendRequest(host.backend.newId(), "token-${from.id}-${to.id}", from.id, to.id, "2030-01-01T00:00:00Z")
            .also { state.requests[it.token] = it }
    }

    /** Waits for the signed-in shell, then opens the Players tab. */
    private fun openPlayers() {
        // Restricting the match to the Tab role keeps it off other nodes that also read Players.
        val tab = hasText("Players") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        compose.waitUntil(30_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
    }

    @Test
    fun p1_oneRefreshLoadsPlayersFriendsRequestsBlockedAndGroups() {
        openPlayers()
        // The tab loads empty, so everything seeded next can reach the screen only through the
        // refresh.
        waitForText("No players yet.")

        // What other devices and accounts changed meanwhile comes with one refresh.
        val bob = host.backend.addAccount("bob@example.com", "pw-bob-123", "Bob", "Baker")
        val carol = host.backend.addAccount("carol@example.com", "pw-carol-123", "Carol", "Cook")
        val dave = host.backend.addAccount("dave@example.com", "pw-dave-123", "Dave", "Dyer")
        val grace = player(ada, "Grace")
        befriend(bob)
        request(carol, ada)
        synchronized(host.backend) {
            // Dave is blocked by Ada, and the group holds Grace as its only member.
            state.blocks[ada.id] = linkedMapOf(dave.id to "2025-01-01T10:00:00Z")
            StoredGroup(host.backend.newId(), ada.id, "Tuesday table", mutableListOf(grace.id)).also { state.groups[it.id] = it }
        }
        val refresh = compose.onNode(hasContentDescription("Refresh"))
        compose.waitUntil(30_000) { runCatching { refresh.assertIsEnabled() }.isSuccess }
        refresh.performClick()
        listOf("Grace", "Bob Baker", "Carol Cook", "Wants to be your friend", "Dave Dyer", "Tuesday table").forEach(::waitForText)
        // The last four GET requests, taken as a set so their order is free, must be exactly the
        // four list endpoints one refresh reads.
        val reads = host.backend.requests.filter { it.startsWith("GET") }.takeLast(4).toSet()
        assertEquals(
            setOf("GET api/v1/players.php", "GET api/v1/friends.php", "GET api/v1/moderation.php", "GET api/v1/player_groups.php"),
            reads,
        )

        // A failed refresh shows the server's error and keeps what was loaded.
        host.backend.failing = true
        // The list is scrolled back to its first item before the refresh is tapped again.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.waitUntil(30_000) { runCatching { refresh.assertIsEnabled() }.isSuccess }
        refresh.performClick()
        waitForText("The server is unavailable.")
        waitForText("Grace")
    }

    @Test
    fun p2_createEditAndDeleteAPlayer() {
        openPlayers()
        waitForText("No players yet.")
        click("New player")
        // An empty name is sent, and the server's validation message is shown.
        click("Create")
        waitForText("name is required.")
        compose.onNodeWithText("Name").performTextInput("Grace")
        compose.onNodeWithText("E-mail").performTextInput("grace@example.com")
        click("Create")
        waitForText("Edit")
        click("Edit")
        compose.onNodeWithText("Name").performTextReplacement("Grace Hopper")
        click("Save")
        waitForText("Grace Hopper")
        // Exactly one player of Ada's must remain, carrying the new name.
        assertEquals("Grace Hopper", state.playersOf(ada.id).single().name)

        select("Grace Hopper")
        waitForText("No sessions yet.")
        click("Delete")
        waitForText("No players yet.")
        assertTrue(state.playersOf(ada.id).isEmpty())
    }

    @Test
    fun p3_photoFromTheListAndCroppedFromTheDetail() {
        val grace = player(ada, "Grace")
        val image = File(host.context.cacheDir, "grace.png").apply {
            // A blank 40 by 20 PNG written to the cache dir serves as the picked file.
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Takes the latest picker request and answers it with the PNG's Uri on the UI thread; it
        // only works after a Photo tap has started the picker.
        val pick = {
            val activity = shadowOf(compose.activity)
            val started = activity.nextStartedActivityForResult
            compose.runOnUiThread {
                activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
        }
        openPlayers()
        waitForText("Grace")
        click("Photo")
        // From the list, the picked photo is stored without an Upload tap; the node described as
        // Photo of Grace appears once it is.
        pick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Photo of Grace")).fetchSemanticsNodes().isNotEmpty() }
        // The stored image is read under the backend's lock and kept to compare with the next
        // upload.
        val first = synchronized(host.backend) { grace.image }
        assertNotNull(first)

        select("Grace")
        waitForText("No sessions yet.")
        click("Photo")
        pick()
        // From the detail, the picked photo goes through a crop step first, so Upload must be
        // tapped.
        click("Upload")
        compose.waitUntil(30_000) { synchronized(host.backend) { grace.image != first } }
        // There is one avatar POST per picked photo: the list's and the detail's.
        assertTrue(host.backend.requests.count { it == "POST api/v1/players/avatar.php" } == 2)
    }

    @Test
    fun p4_detailShowsTopGamesAndSessionsAndOpensTheWebPage() {
        val grace = player(ada, "Grace")
        val session = PlaySession(
            id = 71, gameId = 5, gameName = "Azul", sessionCode = "AZ71", gameNightTitle = "Friday night",
            startedAt = "2025-03-07T19:00:00Z", url = "https://ralvevel.example/s/AZ71",
        )
        // Grace scored 42 in session 71 and is in its winner set, giving one session, one win and
        // 42 points.
        synchronized(host.backend) { state.playedSessions += PlayedSession(session, mapOf(grace.id to 42), setOf(grace.id)) }
        openPlayers()
        waitForText("Grace")
        select("Grace")
        waitForText("1. Azul")
        waitForText("1 sessions · 1 wins · 42 points")

        click("Web page")
        // The web page opens as an activity started on the application, and its data must be the
        // session's URL.
        val opened = shadowOf(host.context as Application).nextStartedActivity
        assertEquals(Uri.parse("https://ralvevel.example/s/AZ71"), opened.data)
    }

    @Test
    fun p5_friendRequestsSentAcceptedRejectedAndCancelled() {
        val bob = host.backend.addAccount("bob@example.com", "pw-bob-123", "Bob", "Baker")
        val carol = host.backend.addAccount("carol@example.com", "pw-carol-123", "Carol", "Cook")
        val dave = host.backend.addAccount("dave@example.com", "pw-dave-123", "Dave", "Dyer")
        val eve = host.backend.addAccount("eve@example.com", "pw-eve-1234", "Eve", "Evans")
        // Evie is Ada's player whose e-mail matches Eve's account, so her detail can offer a
        // friend request.
        player(ada, "Evie", "eve@example.com")
        request(carol, ada)
        request(dave, ada)
        openPlayers()
        waitForText("Carol Cook")

        click("Add friend")
        compose.onNodeWithText("E-mail").performTextInput("nobody@example.com")
        click("Send")
        waitForText("No account uses this e-mail address.")
        compose.onNodeWithText("E-mail").performTextReplacement("bob@example.com")
        click("Send")
        waitForText("Waiting for an answer")
        // The outgoing row's cancel slot withdraws the request; it does not accept it.
        click("Cancel request")
        waitUntilGone("Waiting for an answer")
        // Cancelling removed Ada's outgoing request and created no friendship with Bob.
        assertTrue(state.requests.values.none { it.fromId == ada.id } && !state.areFriends(ada.id, bob.id))

        // Accept answers Carol's request, as its message shows; Decline then removes Dave's.
        click("Accept")
        waitForText("You and Carol Cook are friends now.")
        click("Decline")
        waitUntilGone("Dave Dyer")
        // Afterwards only Carol is a friend, and no request is left in the backend.
        assertTrue(state.areFriends(ada.id, carol.id) && !state.areFriends(ada.id, dave.id) && state.requests.isEmpty())

        select("Evie")
        waitForText("Send friend request")
        click("Send friend request")
        compose.waitUntil(30_000) { state.requests.values.any { it.fromId == ada.id && it.toId == eve.id } }
    }

    @Test
    fun p6_unlinkFriendsFromTheListAndFromTheDetail() {
        val bob = host.backend.addAccount("bob@example.com", "pw-bob-123", "Bob", "Baker")
        val carol = host.backend.addAccount("carol@example.com", "pw-carol-123", "Carol", "Cook")
        befriend(bob)
        befriend(carol)
        openPlayers()
        waitForText("Carol Cook")
        // The first Unlink on screen belongs to Bob's card, as the check below confirms.
        click("Unlink")
        compose.waitUntil(30_000) { !state.areFriends(ada.id, bob.id) }

        select("Carol Cook")
        waitForText("Linked with your friend Carol Cook")
        click("Unlink")
        waitUntilGone("Linked with your friend Carol Cook")
        // Neither a friend link nor a linked player may remain after both unlink paths.
        assertTrue(state.friendLinks.isEmpty() && state.playersOf(ada.id).none { it.linkedUserId != null })
    }

    @Test
    fun p7_reportBlockAfterConfirmAndUnblock() {
        val bob = host.backend.addAccount("bob@example.com", "pw-bob-123", "Bob", "Baker")
        befriend(bob)
        openPlayers()
        waitForText("Bob Baker")
        click("Report")
        waitForText("Report Bob Baker")
        click("Harassment")
        compose.onNodeWithText("Details").performTextInput("Rude at the table")
        click("Send report")
        waitForText("Thanks, your report about Bob Baker was sent.")
        val report = state.reports.single()
        // The report stores the target id, the reason key harassment and the details as typed.
        assertEquals(listOf(bob.id, "harassment", "Rude at the table"), listOf(report.targetId, report.reason, report.details))

        click("Block")
        waitForText("Block Bob Baker?")
        click("Cancel")
        // Cancelling the confirmation must leave no block for Ada.
        assertTrue(state.blocks[ada.id].isNullOrEmpty())
        click("Block")
        // Index 1 is the second Block on screen, the dialog's confirm button.
        click("Block", 1)
        waitForText("Blocked users")
        // Blocking also ends the friendship.
        assertTrue(state.isBlocked(ada.id, bob.id) && !state.areFriends(ada.id, bob.id))

        click("Unblock")
        waitUntilGone("Blocked users")
        assertTrue(!state.isBlocked(ada.id, bob.id))
    }

    @Test
    fun p8_groupsCreateRenameRenameWithMembersAndDelete() {
        listOf("Grace", "Alan", "Edsger").forEach { player(ada, it) }
        openPlayers()
        waitForText("Edsger")
        click("New group")
        compose.onNodeWithText("Group name").performTextInput("Tuesday table")
        // pick ticks the selectable rows in the group dialog, so the group gets Grace and Alan.
        pick("Grace")
        pick("Alan")
        click("Create")
        waitForText("2 members: Grace, Alan")

        click("Rename")
        // Blanking the name on rename brings back the server's name is required. message.
        compose.onNodeWithText("Group name").performTextReplacement("")
        click("Save")
        waitForText("name is required.")
        click("Rename")
        compose.onNodeWithText("Group name").performTextReplacement("Our table")
        click("Save")
        waitForText("Our table")

        click("Members")
        compose.onNodeWithText("Group name").performTextReplacement("Friday table")
        // Ticking Alan again removes him and ticking Edsger adds him, leaving Grace and Edsger.
        pick("Alan")
        pick("Edsger")
        click("Save")
        waitForText("2 members: Grace, Edsger")
        assertEquals("Friday table", state.groups.values.single().name)

        click("Delete", -1) // the group's; the player cards above have theirs
        waitForText("No groups yet.")
        assertTrue(state.groups.isEmpty())
    }
}
