/*
 * Robolectric tests of the transport layer under RalveVelApi, run against the AppHost backend.
 * They decode the response envelope and map each kind of failure to a RalveVelApiException kind,
 * status, message and field errors. A failure helper runs one suspending call and returns the
 * exception it threw. Routes, the failing flag and close() change what the backend answers.
 * Cancellation must come back from asApiException unwrapped.
 */
package de.ralvevel.android.app

import de.ralvevel.android.core.api.ApiFailureKind
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.stubs.AppHost
import de.ralvevel.android.stubs.backend.Reply
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The envelope and error mapping that every RalveVelApi member rests on. */
@RunWith(RobolectricTestRunner::class)
class ApiTransportTest {
    @get:Rule
    val host = AppHost()

    /**
     * Getters rather than stored values, so both are read when a test runs, inside the host rule.
     */
    private val api get() = RalveVelApi.shared
    private val base get() = host.backend.baseUrl

    /**
     * Returns the thrown RalveVelApiException. If the block succeeds, the null result fails the
     * cast, and so does any other exception type, so the test fails either way.
     */
    private fun failure(block: suspend () -> Unit): RalveVelApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as RalveVelApiException

    @Test
    fun envelopeDataIsDecoded() {
        host.backend.latestVersion = "2.1.0"
        assertEquals("2.1.0", runBlocking { api.appVersion(base) }.latestVersion)
    }

    @Test
    fun okFalseOnSuccessStatusIsAFailureWithTheServersCode() {
        // The override answers status 200 with ok false. The envelope flag alone must turn it into
        // a failure that carries the server's code and error text.
        host.backend.route("api/v1/app_version.php") { Reply(200, """{"ok":false,"error":"Down for maintenance","code":"maintenance"}""") }
        val error = failure { api.appVersion(base) }
        assertEquals("maintenance", error.errorCode)
        assertEquals("Down for maintenance", error.message)
    }

    @Test
    fun statusesMapToKindsWithTheServersMessageAndFields() {
        // Calling me without signing in gives 401, mapped to Unauthorized with the server's
        // message.
        val unauthorized = failure { api.me(base) }
        assertEquals(401, unauthorized.statusCode)
        assertEquals(ApiFailureKind.Unauthorized, unauthorized.kind)
        assertEquals("Please sign in.", unauthorized.localizedMessage)

        host.backend.addAccount("bea@example.org", "secret-pass")
        val fields = mapOf("first_name" to "Bea", "email" to "bea@example.org", "password" to "pw-123456", "password_confirm" to "pw-123456")
        // The address is already registered, so the refusal is a Client failure naming only the
        // email field.
        val invalid = failure { api.register(fields, base) }
        assertEquals(ApiFailureKind.Client, invalid.kind)
        assertEquals(listOf("email"), invalid.fieldErrors.map { it.field })

        host.backend.failing = true
        // A failing backend maps to Server.
        assertEquals(ApiFailureKind.Server, failure { api.appVersion(base) }.kind)
    }

    @Test
    fun unreachableServerIsANetworkFailureAndCancellationPassesThrough() {
        host.backend.close()
        // With the backend closed nothing answers, and that maps to Network.
        assertEquals(ApiFailureKind.Network, failure { api.appVersion(base) }.kind)
        val cancellation = CancellationException("left")
        // The same instance is returned, not wrapped, so coroutine cancellation keeps propagating.
        assertSame(cancellation, api.asApiException(cancellation))
    }

    @Test
    fun signInKeepsTheSessionCookie() {
        host.backend.addAccount("ada@example.org", "secret-pass")
        runBlocking { api.login("ada@example.org", "secret-pass", base) }
        // me succeeds only if the login's session cookie was kept and sent with the next call.
        assertTrue(runBlocking { api.me(base) }.user.email == "ada@example.org")
    }
}
