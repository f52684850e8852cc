package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.SessionDetailPayload

interface ConsoleCupGateway {
    suspend fun load(): SessionDetailPayload
    /**
     * roundId and scores may be null; every call returns a whole payload.
     */
    suspend fun write(revision: String, action: String, roundId: Int?, scores: Map<Int, Int>?): SessionDetailPayload
}
