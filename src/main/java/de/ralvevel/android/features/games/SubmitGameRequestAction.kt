/*
 * Suspending wrapper that passes the request form fields, loading, error and notice state,
 * settings, resources and payload to submitRequest in the same order, returning its result. The
 * arguments are positional and several share the type MutableState<String>, so a swapped order
 * would still compile.
 */
package de.ralvevel.android.features.games

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun submitGameRequestAction(
    gameName: MutableState<String>,
    playMedium: MutableState<String>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    appSettings: AppSettings,
    gameType: MutableState<String>,
    publisherLink: MutableState<String>,
    reason: MutableState<String>,
    resources: Resources,
    payload: MutableState<GameRequestsPayload>,
) = submitRequest(
    gameName,
    playMedium,
    isLoading,
    error,
    notice,
    appSettings,
    gameType,
    publisherLink,
    reason,
    resources,
    payload
)
