/*
 * Bundles a player, a game night, resources, settings and the screen's mutable state holders into
 * a suspending callback that takes a coroutine scope. Invoking it forwards every captured value by
 * name to the package-level transferHost function. Because the same holder instances are passed
 * on, anything that function stores in them is what the caller observes.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.model.GameNightAwardPayload
import de.ralvevel.android.core.model.GameNightDetailPayload
import de.ralvevel.android.core.model.GameNightMomentsPayload
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState field holds a reference to the caller's holder, not a snapshot of its value.
 */
internal class HostTransferLoader(
    private val player: Player,
    private val detail: MutableState<GameNightDetailPayload?>,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val message: MutableState<String>,
    private val appSettings: AppSettings,
    private val gameNight: GameNight,
    private val resources: Resources,
    private val linkBaseUrl: MutableState<String>,
    private val status: MutableState<SessionStatus>,
    private val sessions: MutableState<List<PlaySession>>,
    private val award: MutableState<GameNightAwardPayload?>,
    private val moments: MutableState<GameNightMomentsPayload?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Named arguments keep the many same-typed MutableState parameters from being silently
        // swapped if the callee's parameter order changes.
        transferHost(
            detail = detail,
            isLoading = isLoading,
            error = error,
            message = message,
            appSettings = appSettings,
            gameNight = gameNight,
            resources = resources,
            linkBaseUrl = linkBaseUrl,
            status = status,
            sessions = sessions,
            award = award,
            moments = moments,
            player = player,
        )
    }
}
