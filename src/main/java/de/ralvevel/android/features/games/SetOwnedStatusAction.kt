/*
 * Sets a game's status to owned by calling setStatus with the literal status "owned" after the
 * shared state holders and settings, and returns its result.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun setOwnedStatusAction(
    game: Game,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    selectedCategory: MutableState<Int?>,
    payload: MutableState<GamesPayload?>,
) = setStatus(
    isLoading,
    error,
    appSettings,
    selectedCategory,
    payload,
    game,
    "owned"
)
