/*
 * Packages the start-in-an-existing-night quick-start step as a suspend (CoroutineScope) -> Unit
 * value bound to one GameNight. invoke passes the captured draft, game, resources, settings,
 * seat-ordered players, state holders and onStarted callback to startInExistingNight, and the
 * scope argument is unused.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.starts.StartDraftUiState
import kotlinx.coroutines.CoroutineScope

class GameQuickStartExistingNightAction(
    private val night: GameNight,
    private val startDraft: StartDraftUiState,
    private val game: Game,
    private val resources: Resources,
    private val isLoading: MutableState<Boolean>,
    private val selectedPlayerIds: MutableState<Set<Int>>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val seatOrderedPlayers: List<Player>,
    private val isConsoleCup: Boolean,
    private val startingPlayerId: MutableState<Int?>,
    private val consoleCupRoundLimit: MutableState<Int>,
    private val onStarted: (PlaySession) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // night is the first constructor parameter but goes last here, so this call's order does
        // not follow the constructor's. Keep each list in its own order when editing either one.
        startInExistingNight(
            startDraft,
            game,
            resources,
            isLoading,
            selectedPlayerIds,
            error,
            appSettings,
            seatOrderedPlayers,
            isConsoleCup,
            startingPlayerId,
            consoleCupRoundLimit,
            onStarted,
            night,
        )
    }
}
