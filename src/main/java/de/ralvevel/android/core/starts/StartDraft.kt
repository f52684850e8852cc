/*
 * Holds one serializable start request, rejects malformed drafts when constructed, and decides
 * from its flags and timestamps whether the request may be resent.
 */
package de.ralvevel.android.core.starts

import kotlinx.serialization.Serializable

@Serializable data class StartDraft(
    val scope: StartScope,
    val path: String,
    val payload: String,
    val key: String,
    val issuedAt: Long,
    val blocked: Boolean = false,
    val response: String? = null,
    val version: Int = 1,
    val retryAfter: Long = 0
) {
    /**
     * Each failed require throws IllegalArgumentException, so no draft exists with another
     * version, path or key format.
     */
    init {
        require(version == 1)
        require(path == "api/v1/sessions.php" || path == "api/v1/game_nights.php")
        require(Regex("gtq-start-v1\\.[0-9]+\\.[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(key))
        // The key's second dot segment must equal issuedAt, so gtq-start-v1.1700000000.<uuid>
        // needs issuedAt 1700000000.
        require(key.split('.')[1].toLong() == issuedAt)
    }
    // Replayable while unanswered, past retryAfter and within a day of issue (5 minutes of clock skew allowed).
    fun canReplay(now: Long): Boolean =
        !blocked && response == null && now >= retryAfter && now < issuedAt + 24 * 60 * 60L && issuedAt <= now + 5 * 60L
}
