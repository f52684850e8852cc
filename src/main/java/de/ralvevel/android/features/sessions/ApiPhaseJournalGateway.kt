/*
 * Fulfils PhaseJournalGateway by passing a fixed session id and base URL to the shared RalveVelApi
 * instance. Unlike the other gateways, load returns a PhaseJournalSnapshot and writes return a
 * PhaseJournalWriteResult rather than a SessionDetailPayload.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.model.PhaseJournalWriteResult
import de.ralvevel.android.core.model.PhaseRoundEntry

internal class ApiPhaseJournalGateway(
    private val sessionId: Int,
    private val baseUrl: String,
) : PhaseJournalGateway {
    override suspend fun load(): PhaseJournalSnapshot = RalveVelApi.shared.phaseJournal(baseUrl, sessionId)

    override suspend fun append(
        revision: String,
        round: PhaseRoundEntry,
    ): PhaseJournalWriteResult = RalveVelApi.shared.appendPhaseRound(baseUrl, sessionId, revision, round)

    /**
     * Takes only the revision and no round id, unlike the Flip7 undo.
     */
    override suspend fun undo(revision: String): PhaseJournalWriteResult = RalveVelApi.shared.undoPhaseRound(baseUrl, sessionId, revision)
}
