/*
 * Reorders arguments for transferHost: the session detail and target player id come first here but
 * are passed last, after the state holders and settings, whose order is kept.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.service.AppSettings

internal suspend fun runTransferHost(
    current: SessionDetailPayload,
    playerId: Int,
    detail: MutableState<SessionDetailPayload?>,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings
) = transferHost(detail, isLoading, scoreConflict, error, appSettings, current, playerId)
