/*
 * Packages the create-a-new-night quick-start step as a suspend (CoroutineScope) -> Unit value.
 * The constructor captures the draft, game, resources, settings, seat-ordered players, several
 * state holders and the onStarted callback. invoke hands all of them unchanged to
 * createNightAndStart and ignores the scope it receives.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.starts.StartDraftUiState
import kotlinx.coroutines.CoroutineScope

class GameQuickStartCreateNightAction(
    private val startDraft: StartDraftUiState,
    private val game: Game,
    private val resources: Resources,
    private val isLoading: MutableState<Boolean>,
    private val selectedPlayerIds: MutableState<Set<Int>>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val seatOrderedPlayers: List<Player>,
    private val isConsoleCup: Boolean,
    private val nightTitle: MutableState<String>,
    private val selectedGroupId: MutableState<Int?>,
    private val consoleCupRoundLimit: MutableState<Int>,
    private val onStarted: (PlaySession) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Arguments go by position, so reordering them changes which value each parameter gets.
        // The MutableState holders are passed rather than their values, so the callee sees
        // whatever they hold when this runs.
        createNightAndStart(
            startDraft,
            game,
            resources,
            isLoading,
            selectedPlayerIds,
            error,
            appSettings,
            seatOrderedPlayers,
            isConsoleCup,
            nightTitle,
            selectedGroupId,
            consoleCupRoundLimit,
            onStarted,
        )
    }
}
