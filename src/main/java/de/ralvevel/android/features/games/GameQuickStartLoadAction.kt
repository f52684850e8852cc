/*
 * Wraps the quick-start choice load as a suspend (CoroutineScope) -> Unit value. invoke passes the
 * loading, error and active-nights holders plus the settings to loadChoice and ignores the scope.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

class GameQuickStartLoadAction(
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val activeNights: MutableState<List<GameNight>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        loadChoice(isLoading, error, appSettings, activeNights)
    }
}
