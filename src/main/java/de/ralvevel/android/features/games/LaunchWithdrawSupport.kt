/*
 * Builds a no-argument callback for withdrawing support for a request. Each time the callback is
 * invoked, it launches a coroutine in the given scope that runs withdrawGameRequestSupport with
 * the captured request, states, settings and resources.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.GameRequest
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchWithdrawSupport(
    coroutineScope: CoroutineScope,
    request: GameRequest,
    isLoadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    appSettings: AppSettings,
    resources: Resources,
    payloadState: MutableState<GameRequestsPayload>,
): () -> Unit {
    return {
        // Every invocation starts a new coroutine, and the Job is not kept. Cancelling
        // coroutineScope is the only way to stop a running withdrawal.
        coroutineScope.launch {
            withdrawGameRequestSupport(
                request = request,
                isLoadingState = isLoadingState,
                errorState = errorState,
                noticeState = noticeState,
                appSettings = appSettings,
                resources = resources,
                payloadState = payloadState,
            )
        }
    }
}
