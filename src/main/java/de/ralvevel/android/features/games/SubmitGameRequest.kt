/*
 * Adapts a GameRequest to submitRequest. It takes the request's name and play medium out of the
 * object and passes the form, loading, error, notice and payload states through unchanged under
 * submitRequest's parameter names.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.GameRequest
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun submitGameRequest(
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
) {
    // Only request.name is sent, not the whole object. A null playMedium becomes an empty string,
    // for example null gives "". applyToAll is always false from this entry point, whatever the
    // form holds.
    submitRequest(
        gameType = gameTypeState,
        publisherLink = publisherLinkState,
        reason = reasonState,
        isLoading = isLoadingState,
        errorMessage = errorState,
        noticeMessage = noticeState,
        appSettings = appSettings,
        request = request.name,
        applyToAll = false,
        playMedium = request.playMedium.orEmpty(),
        gameNameField = gameNameState,
        playMediumField = playMediumState,
        resources = resources,
        payloadState = payloadState,
    )
}
