/*
 * Forwards a withdrawal of support for one GameRequest to withdrawSupport, renaming the state
 * parameters to that function's names.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.GameRequest
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun withdrawGameRequestSupport(
    request: GameRequest,
    isLoadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    noticeState: MutableState<String>,
    appSettings: AppSettings,
    resources: Resources,
    payloadState: MutableState<GameRequestsPayload>,
) {
    // Unlike submitGameRequest, the whole GameRequest object is passed here rather than just its
    // name.
    withdrawSupport(
        isLoading = isLoadingState,
        errorMessage = errorState,
        noticeMessage = noticeState,
        appSettings = appSettings,
        resources = resources,
        payloadState = payloadState,
        request = request,
    )
}
