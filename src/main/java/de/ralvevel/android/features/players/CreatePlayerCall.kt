/*
 * Wraps a player-creation request as a suspend function of the base URL, so name and e-mail are
 * fixed at construction and the server address is supplied when the call runs.
 */
package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayersPayload

internal class CreatePlayerCall(
    private val name: String,
    private val email: String,
) : suspend (String) -> PlayersPayload {
    /**
     * Name and email stay fixed from construction.
     */
    override suspend operator fun invoke(baseUrl: String): PlayersPayload {
        return RalveVelApi.shared.createPlayer(
            baseUrl = baseUrl,
            name = name,
            email = email,
        )
    }
}
