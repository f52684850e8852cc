/*
 * Runs a player deletion through the shared applyPlayers helper. It hands over the loading, error,
 * players and message states, the settings and resources, and a DeletePlayerCall for this player
 * as the action.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

internal class DeletePlayerCoroutine(
    private val player: Player,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val playersState: MutableState<PlayersPayload?>,
    private val messageState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until applyPlayers returns; nothing else runs after it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        applyPlayers(
            isLoading = isLoadingState,
            error = errorState,
            appSettings = appSettings,
            resources = resources,
            players = playersState,
            message = messageState,
            action = DeletePlayerCall(player)
        )
    }
}
