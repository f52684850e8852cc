/*
 * Holds a player's name and email together with the shared loading, error, players and message
 * states, so a creation request can be started later without gathering those arguments again.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings

internal class PlayerCreationSubmitter(
    private val name: String,
    private val email: String,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val players: MutableState<PlayersPayload?>,
    private val message: MutableState<String?>,
) {
    /**
     * Suspends until applyPlayers returns; call from a coroutine. Creation runs as a
     * CreatePlayerCall.
     */
    suspend fun submit() {
        // The states are passed as the same MutableState objects and are not read here, so any
        // change applyPlayers makes appears in the holders the caller owns.
        applyPlayers(
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            resources = resources,
            players = players,
            message = message,
            action = CreatePlayerCall(name = name, email = email),
        )
    }
}
