/*
 * Forwards to setCustomName with the same values, moving the changed game and new name from the
 * first parameters to the last; being suspend, it must run inside a coroutine.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun saveCustomName(
    changedGame: Game,
    customName: String,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    selectedCategory: MutableState<Int?>,
    payload: MutableState<GamesPayload?>,
    selectedGame: MutableState<Game?>
) = setCustomName(isLoading, error, appSettings, selectedCategory, payload, selectedGame, changedGame, customName)
