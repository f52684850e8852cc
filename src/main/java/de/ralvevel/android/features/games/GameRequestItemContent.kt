/*
 * Builds the submit and withdraw callbacks for one game request and hands them, with a
 * submit-enabled flag, to GameRequestCard. The same MutableState holders passed in by the caller
 * go into launchGameRequest and launchWithdrawSupport, so state written by either callback shows
 * up in the caller's state. The submit flag is derived from the shared loading state.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.GameRequest
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

@Composable
fun GameRequestItemContent(
    request: GameRequest,
    coroutineScope: CoroutineScope,
    appSettings: AppSettings,
    resources: Resources,
    isLoading: MutableState<Boolean>,
    gameName: MutableState<String>,
    playMedium: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
    gameType: MutableState<String>,
    publisherLink: MutableState<String>,
    reason: MutableState<String>,
    payload: MutableState<GameRequestsPayload>,
) {
    // Reading isLoading.value during composition makes this composable recompose when loading
    // changes, so while a request runs (true) the card gets canSubmitUpdate = false.
    val canSubmitUpdate = !isLoading.value

    // The remember keys do not include the MutableState arguments, so the callback keeps the state
    // holders it captured first until the scope, settings, resources or request change; the
    // withdraw callback below uses the same keys.
    val submitRequest = remember(coroutineScope, appSettings, resources, request) {
        launchGameRequest(
            coroutineScope = coroutineScope,
            request = request,
            gameTypeState = gameType,
            publisherLinkState = publisherLink,
            reasonState = reason,
            isLoadingState = isLoading,
            errorState = error,
            noticeState = notice,
            appSettings = appSettings,
            gameNameState = gameName,
            playMediumState = playMedium,
            resources = resources,
            payloadState = payload,
        )
    }

    val withdrawRequest = remember(coroutineScope, appSettings, resources, request) {
        launchWithdrawSupport(
            coroutineScope,
            request,
            isLoading,
            error,
            notice,
            appSettings,
            resources,
            payload
        )
    }

    GameRequestCard(
        request = request,
        canSubmitUpdate = canSubmitUpdate,
        onSubmitRequest = submitRequest,
        onWithdrawRequest = withdrawRequest,
    )
}
