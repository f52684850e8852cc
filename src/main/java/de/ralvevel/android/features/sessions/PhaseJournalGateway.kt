/*
 * Declares the suspending contract for reading a phase journal snapshot and for appending or
 * undoing a round, where each write takes a revision string.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.model.PhaseJournalWriteResult
import de.ralvevel.android.core.model.PhaseRoundEntry

interface PhaseJournalGateway {
    suspend fun load(): PhaseJournalSnapshot
    suspend fun append(revision: String, round: PhaseRoundEntry): PhaseJournalWriteResult
    suspend fun undo(revision: String): PhaseJournalWriteResult
}
