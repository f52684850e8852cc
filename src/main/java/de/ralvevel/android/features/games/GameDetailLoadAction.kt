/*
 * Wraps a game-detail load as a suspend (CoroutineScope) -> Unit value, so it can be handed to
 * code expecting that lambda type; calling it forwards every captured holder to loadDetail.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GameDetailPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

class GameDetailLoadAction(
    private val appSettings: AppSettings,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val resolvedBaseUrl: MutableState<String>,
    private val game: Game,
    private val detail: MutableState<GameDetailPayload?>,
    private val customName: MutableState<String>,
    private val saveMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The scope argument is not passed on, and the holders themselves go through rather than
        // their values.
        loadDetail(appSettings, isLoading, error, resolvedBaseUrl, game, detail, customName, saveMessage)
    }
}
