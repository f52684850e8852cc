/*
 * Bundles a game with the loading, error, category and payload states into a no-argument callback
 * that passes the "hidden" status string to setStatus.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SetHiddenStatusAction(
    private val coroutineScope: CoroutineScope,
    private val game: Game,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val selectedCategory: MutableState<Int?>,
    private val payload: MutableState<GamesPayload?>,
) : () -> Unit {
    /**
     * Each call launches its own coroutine on the given scope and returns without waiting for
     * setStatus to complete.
     */
    override fun invoke() {
        coroutineScope.launch {
            setStatus(isLoading, error, appSettings, selectedCategory, payload, game, "hidden")
        }
    }
}
