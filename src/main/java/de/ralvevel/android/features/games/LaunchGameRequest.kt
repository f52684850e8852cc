/*
 * Builds a no-argument callback for submitting a game request. Each time the callback is invoked,
 * it launches a coroutine in the given scope that calls submitGameRequest. It passes along the
 * same request, the form and status states, the settings and the resources. Creating the callback
 * runs nothing.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.GameRequest
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchGameRequest(
    coroutineScope: CoroutineScope,
    request: GameRequest,
    gameTypeState: MutableState<String>,
    publisherLinkState: MutableState<String>,
    reasonState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    appSettings: AppSettings,
    gameNameState: MutableState<String>,
    playMediumState: MutableState<String>,
    resources: Resources,
    payloadState: MutableState<GameRequestsPayload>,
): () -> Unit {
    return {
        // The Job that launch returns is discarded, so one submission cannot be cancelled or
        // awaited on its own. It stops only if the whole coroutineScope is cancelled.
        coroutineScope.launch {
            submitGameRequest(
                request = request,
                gameTypeState = gameTypeState,
                publisherLinkState = publisherLinkState,
                reasonState = reasonState,
                isLoadingState = isLoadingState,
                errorState = errorState,
                noticeState = noticeState,
                appSettings = appSettings,
                gameNameState = gameNameState,
                playMediumState = playMediumState,
                resources = resources,
                payloadState = payloadState,
            )
        }
    }
}
