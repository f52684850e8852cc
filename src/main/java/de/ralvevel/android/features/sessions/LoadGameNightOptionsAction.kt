/*
 * Loads players sorted by name and games sorted by userDisplayName into Compose state, using the
 * connection from AppSettings. It clears the error and raises the loading flag around the calls,
 * and any failure's message goes to error.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.userDisplayName
import de.ralvevel.android.core.service.AppSettings

internal suspend fun loadGameNightOptionsAction(
    appSettings: AppSettings,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    players: MutableState<List<Player>>,
    selectedPlayerIds: MutableState<Set<Int>>,
    games: MutableState<List<Game>>,
) {
    isLoading.value = true
    error.value = null
    runCatching {
        appSettings.withValidConnection { api ->
            val loadedPlayers = api.getPlayers().sortedBy { it.name }
            // Players are stored before games are fetched, so a failed getGames leaves the new
            // players in place.
            players.value = loadedPlayers
            // The first two players by name are preselected, or all of them if fewer exist.
            selectedPlayerIds.value = loadedPlayers.take(2).map { it.id }.toSet()
            games.value = api.getGames().sortedBy { it.userDisplayName }
        } ?: kotlin.error("Server connection could not be restored. Open Settings to reconnect.")
    }.onFailure {
        error.value = it.message
    }
    isLoading.value = false
}
