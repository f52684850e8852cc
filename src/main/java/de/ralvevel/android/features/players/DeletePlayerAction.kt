/*
 * Wraps player deletion as fire-and-forget actions that launch a coroutine and return at once. The
 * top-level function yields a lambda, so the caller picks the scope when it runs it; the class
 * captures its scope up front and is itself a no-argument callback. Both pass their shared
 * MutableState holders to a suspending worker that runs inside the launched coroutine.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a lambda instead of launching now; the trailing Unit gives it type (CoroutineScope) ->
 * Unit rather than returning the Job.
 */
internal fun DeletePlayerAction(
    isLoading: MutableState<Boolean>,
    detailPlayer: Player?,
    baseUrl: MutableState<String>,
    onRemoved: () -> Unit,
    error: MutableState<String?>,
) = { coroutineScope: CoroutineScope ->
    coroutineScope.launch {
        deletePlayer(isLoading, detailPlayer, baseUrl, onRemoved, error)
    }
    Unit
}

internal class DeletePlayerAction(
    private val coroutineScope: CoroutineScope,
    private val player: Player,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val playersState: MutableState<PlayersPayload?>,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // invoke(this) hands the worker the launched coroutine's own scope.
            DeletePlayerCoroutine(
                player = player,
                isLoadingState = isLoadingState,
                errorState = errorState,
                appSettings = appSettings,
                resources = resources,
                playersState = playersState,
                messageState = messageState
            ).invoke(this)
        }
    }
}
