/*
 * Fulfils KniffelGateway through the shared RalveVelApi instance, taking the base URL and session
 * id from a PhaseDraftScope.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.api.KniffelRequest
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.PhaseDraftScope

internal class ApiKniffelGateway(
    private val scope: PhaseDraftScope,
) : KniffelGateway {
    override suspend fun load(): SessionDetailPayload = RalveVelApi.shared.sessionDetail(scope.baseUrl, scope.sessionId)

    /**
     * Only the base URL and the request are passed here; the scope's sessionId is used by load
     * alone.
     */
    override suspend fun write(request: KniffelRequest): SessionDetailPayload = RalveVelApi.shared.writeKniffel(scope.baseUrl, request)
}
