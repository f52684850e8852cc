/*
 * Declares suspending load, append and undo operations that each return a session detail payload.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.Flip7RoundEntry

interface Flip7Gateway {
    suspend fun load(): SessionDetailPayload
    suspend fun append(revision: String, round: Flip7RoundEntry): SessionDetailPayload
    /**
     * Undo names a round by its integer id.
     */
    suspend fun undo(revision: String, roundId: Int): SessionDetailPayload
}
