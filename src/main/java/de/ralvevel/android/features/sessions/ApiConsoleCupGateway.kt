/*
 * Fulfils ConsoleCupGateway by forwarding each call to the shared RalveVelApi instance, using the
 * base URL and session id held in the given PhaseDraftScope. load fetches the session detail, and
 * write sends a console cup change; both return a SessionDetailPayload.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.PhaseDraftScope

internal class ApiConsoleCupGateway(
    private val scope: PhaseDraftScope,
) : ConsoleCupGateway {
    override suspend fun load(): SessionDetailPayload = RalveVelApi.shared.sessionDetail(scope.baseUrl, scope.sessionId)

    /**
     * A null roundId or null scores map reaches the API call unchanged.
     */
    override suspend fun write(
        revision: String,
        action: String,
        roundId: Int?,
        scores: Map<Int, Int>?,
    ): SessionDetailPayload = RalveVelApi.shared.writeConsoleCup(scope.baseUrl, scope.sessionId, revision, action, roundId, scores)
}
