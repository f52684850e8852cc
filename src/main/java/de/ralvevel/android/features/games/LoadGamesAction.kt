/*
 * Suspending wrapper that passes the loading, error, category and payload state and the settings
 * to load in the same order, returning its result.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun loadGamesAction(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    selectedCategory: MutableState<Int?>,
    payload: MutableState<GamesPayload?>,
) = load(
    isLoading,
    error,
    appSettings,
    selectedCategory,
    payload
)
