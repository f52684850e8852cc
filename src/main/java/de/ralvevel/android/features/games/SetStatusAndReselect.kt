package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Sets the status of the changed game, then selects its entry from the resulting payload,
 * keeping the current selection if it is not found.
 */
suspend fun setStatusAndReselect(
    changedGame: Game,
    status: String?,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    selectedCategory: MutableState<Int?>,
    payload: MutableState<GamesPayload?>,
    selectedGame: MutableState<Game?>,
) {
    setStatus(isLoading, error, appSettings, selectedCategory, payload, changedGame, status)
    // Read after setStatus returns, so the lookup sees its resulting payload.
    val updated = payload.value
    // Matching by id picks the payload's current entry, not the stale changedGame.
    val nextGame = updated?.games?.firstOrNull { it.id == changedGame.id } ?: selectedGame.value
    setSelectedGame(selectedGame, nextGame)
}
