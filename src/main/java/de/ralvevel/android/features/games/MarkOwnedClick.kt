/*
 * Click handler that marks one game as owned. Each invocation launches a new coroutine in the
 * given scope that runs setOwnedStatusAction with the captured game, state holders and settings.
 * invoke returns at once, so the loading, error and payload updates happen later, and repeated
 * clicks start separate coroutines.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkOwnedClick(
    private val coroutineScope: CoroutineScope,
    private val game: Game,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val selectedCategory: MutableState<Int?>,
    private val payload: MutableState<GamesPayload?>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            setOwnedStatusAction(
                game,
                isLoading,
                error,
                appSettings,
                selectedCategory,
                payload
            )
        }
    }
}
