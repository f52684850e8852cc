/*
 * Plain JUnit tests, with no Android runtime, of the pure functions that parse session and account
 * deep links. Session links must give a positive id only for the custom scheme or the expected
 * host on the default port. Account links must give a kind and a decoded, non-blank token only for
 * https links with a single token parameter.
 */
package de.ralvevel.android.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules of app/DeepLinks.kt: which links open a session or an account page. */
class DeepLinksTest {
    @Test
    fun sessionLinksGiveTheirId() {
        // Both custom-scheme forms, path and query, give the id.
        assertEquals(42, sessionIdFromDeepLink("ralvevel://session/42"))
        assertEquals(42, sessionIdFromDeepLink("ralvevel://session?session_id=42"))
        assertEquals(7, sessionIdFromDeepLink("https://appsite.example/sessions/7"))
        // The www host and an explicit port 443 are still accepted.
        assertEquals(7, sessionIdFromDeepLink("https://www.appsite.example:443/api/v1/session_detail.php?session_id=7"))
    }

    @Test
    fun untrustedOrMalformedSessionLinksGiveNothing() {
        // Rejected: another host, another port, user info, a repeated id, zero or negative ids,
        // and any fragment.
        assertNull(sessionIdFromDeepLink("https://evil.example/sessions/7"))
        assertNull(sessionIdFromDeepLink("https://appsite.example:8443/sessions/7"))
        assertNull(sessionIdFromDeepLink("https://user@appsite.example/sessions/7"))
        assertNull(sessionIdFromDeepLink("https://appsite.example/session.php?session_id=7&session_id=8"))
        assertNull(sessionIdFromDeepLink("ralvevel://session/0"))
        assertNull(sessionIdFromDeepLink("ralvevel://session/-3"))
        assertNull(sessionIdFromDeepLink("https://appsite.example/sessions/7#x"))
    }

    @Test
    fun accountLinksGiveKindAndToken() {
        assertEquals(AccountDeepLink(AccountDeepLinkKind.VerifyEmail, "abc"), accountDeepLinkFrom("https://appsite.example/verify.php?token=abc"))
        // The token is percent-decoded, so %20 becomes a space.
        assertEquals(AccountDeepLink(AccountDeepLinkKind.ChangeEmail, "x y"), accountDeepLinkFrom("https://appsite.example/user/change_email.php?token=x%20y"))
        // Rejected: plain http, a token that decodes to blank, and any extra parameter.
        assertNull(accountDeepLinkFrom("http://appsite.example/verify.php?token=abc"))
        assertNull(accountDeepLinkFrom("https://appsite.example/verify.php?token=%20"))
        assertNull(accountDeepLinkFrom("https://appsite.example/verify.php?token=a&extra=1"))
    }
}
