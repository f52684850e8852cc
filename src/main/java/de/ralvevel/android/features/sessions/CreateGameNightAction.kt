/*
 * Checks the chosen players and games, then creates a game night over the connection from
 * AppSettings and passes the result to onCreated. The loading flag is raised only after the checks
 * pass and is lowered after the request. Error text is cleared before the request, and it is
 * filled by a failed check or a failed call.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.starts.StartDraftUiState
import kotlinx.coroutines.CancellationException

internal suspend fun createGameNightAction(
    startDraft: StartDraftUiState?,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    selectedGameIds: MutableState<Set<Int>>,
    title: MutableState<String>,
    resources: Resources,
    selectedPlayerIds: MutableState<Set<Int>>,
    startImmediately: MutableState<Boolean>,
    selectedStartGameId: MutableState<Int?>,
    onCreated: (GameNight) -> Unit,
) {
    val selectedPlayers = selectedPlayerIds.value
    val selectedGames = selectedGameIds.value
    // At least two players and one game are needed. For example, one player with three games sets
    // the error and returns before any loading starts.
    if (selectedPlayers.size < 2 || selectedGames.isEmpty()) {
        error.value = resources.getString(R.string.game_night_validation_error)
        return
    }

    val startGameId = if (startImmediately.value) {
        // A start game is kept only if it is among the selected games. For example, start game 7
        // with games {3, 5} gives null. When startImmediately is off, the start game is always
        // null.
        selectedStartGameId.value.takeIf { it in selectedGames }
    } else {
        null
    }
    isLoading.value = true
    error.value = null
    // A null startDraft fails checkNotNull inside runCatching, so it shows up as error text
    // instead of crashing.
    runCatching {
        appSettings.withValidConnection { api ->
            // Sent through the meeting slot's start draft, so a retry after a lost answer replays
            // the same start instead of creating a second night.
            api.createGameNight(
                startDraft = checkNotNull(startDraft),
                selectedPlayers = selectedPlayers,
                selectedGameList = selectedGames,
                title = title.value,
                startGameId = startGameId,
            )
        } ?: kotlin.error("Server connection could not be restored. Open Settings to reconnect.")
    }.onSuccess {
        onCreated(it)
    }.onFailure {
        // Cancellation is rethrown so that the coroutine stops and the cancellation does not show
        // up as an error message.
        if (it is CancellationException) throw it
        error.value = it.message
    }
    isLoading.value = false
}
