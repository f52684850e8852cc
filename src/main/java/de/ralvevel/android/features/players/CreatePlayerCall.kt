package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlayersPayload

internal class CreatePlayerCall(
    private val name: String,
    private val email: String,
) : suspend (String) -> PlayersPayload {
    /**
     * Input is the base URL; name and email stay fixed from construction.
     */
    override suspend operator fun invoke(input: String): PlayersPayload {
        return RalveVelApi.shared.createPlayer(
            baseUrl = input,
            name = name,
            email = email,
        )
    }
}
