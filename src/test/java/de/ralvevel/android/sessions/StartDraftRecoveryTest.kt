/*
 * Tests StartDraftHandle with a file-backed StartDraftStore in a temporary folder and a send
 * function that records each draft's key and then answers or throws as each test needs. A create
 * that fails on the connection keeps its draft, so resume() can send it again and keep the answer.
 * A create the server refuses must leave nothing to resume.
 */
package de.ralvevel.android.sessions

import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.core.starts.StartDraftHandle
import de.ralvevel.android.core.starts.StartDraftStore
import de.ralvevel.android.core.starts.StartScope
import de.ralvevel.android.core.starts.StartSlots
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The start draft behind creating a night and starting a session: an interrupted start is recovered, a refused one is not sent again. */
class StartDraftRecoveryTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val scope = StartScope.create("https://ralvevel.example", 7, StartSlots.Meeting)
    private val sentKeys = mutableListOf<String>()

    /**
     * The other arguments are constant lambdas. The send lambda records the key before calling
     * send, so a send that throws is counted too.
     */
    private fun handle(send: () -> String) = StartDraftHandle(scope, StartDraftStore(folder.root), { 7 }, { draft -> sentKeys += draft.key; send() }, { 1_000 })

    @Test
    fun anInterruptedStartIsSentAgainWithItsKeyAndItsAnswerKept() = runBlocking {
        var online = false
        val handle = handle { if (online) "{\"id\":41}" else throw IOException("connection lost") }
        // The connection loss reaches the caller, yet the draft stays for resume.
        assertThrows(IOException::class.java) { runBlocking { handle.create("api/v1/game_nights.php", "{}") } }

        online = true
        // Both resumes return the answer, but only the first sends. That makes two sends in all,
        // the failed create and one resend, and both carry the same key.
        assertEquals("{\"id\":41}", handle.resume())
        assertEquals("{\"id\":41}", handle.resume())
        assertEquals(2, sentKeys.size)
        assertEquals(sentKeys[0], sentKeys[1])
    }

    @Test
    fun aStartTheServerRefusedIsNotReplayed() = runBlocking {
        val handle = handle { throw RalveVelApiException("Conflict", statusCode = 409) }
        assertThrows(RalveVelApiException::class.java) { runBlocking { handle.create("api/v1/sessions.php", "{}") } }
        // After a 409 the draft can't be resumed: resume throws IllegalStateException and nothing
        // more is sent.
        assertThrows(IllegalStateException::class.java) { runBlocking { handle.resume() } }
        assertEquals(1, sentKeys.size)
    }
}
