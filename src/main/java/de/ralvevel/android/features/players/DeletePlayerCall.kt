/*
 * Wraps deleting one player, keyed by player.id, as a suspend function from a base URL to a
 * PlayersPayload.
 */
package de.ralvevel.android.features.players

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayersPayload

internal class DeletePlayerCall(
    private val player: Player
) : suspend (String) -> PlayersPayload {
    override suspend fun invoke(baseUrl: String): PlayersPayload = RalveVelApi.shared.deletePlayer(baseUrl, player.id)
}
