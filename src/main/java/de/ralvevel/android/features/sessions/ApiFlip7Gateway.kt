/*
 * Fulfils Flip7Gateway by passing its fixed session id and base URL to the shared RalveVelApi
 * instance on every call. load fetches the session detail, and append and undo change the rounds;
 * all three return a SessionDetailPayload.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.Flip7RoundEntry

internal class ApiFlip7Gateway(
    private val sessionId: Int,
    private val baseUrl: String,
) : Flip7Gateway {
    override suspend fun load(): SessionDetailPayload = RalveVelApi.shared.sessionDetail(baseUrl, sessionId)

    override suspend fun append(
        revision: String,
        round: Flip7RoundEntry,
    ): SessionDetailPayload = RalveVelApi.shared.appendFlip7Round(baseUrl, sessionId, revision, round)

    /**
     * Unlike append, undo names the round to remove by its roundId, and it also passes the
     * revision string.
     */
    override suspend fun undo(
        revision: String,
        roundId: Int,
    ): SessionDetailPayload = RalveVelApi.shared.undoFlip7Round(baseUrl, sessionId, revision, roundId)
}
