/*
 * Saves edits to one player: invoking it with a name and email launches a coroutine in the given
 * scope, which hands the shared loading, error, players and message states to applyPlayers along
 * with a request that updates this player.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SavePlayerAction(
    private val scope: CoroutineScope,
    private val player: Player,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val players: MutableState<PlayersPayload?>,
    private val message: MutableState<String?>,
) : (String, String) -> Unit {
    override fun invoke(name: String, email: String) {
        scope.launch {
            // applyPlayers supplies the base URL. The player's id is fixed when the action is
            // built, so each instance only ever updates that one player.
            applyPlayers(isLoading, error, appSettings, resources, players, message) { baseUrl ->
                RalveVelApi.shared.updatePlayer(baseUrl, player.id, name, email)
            }
        }
    }
}
