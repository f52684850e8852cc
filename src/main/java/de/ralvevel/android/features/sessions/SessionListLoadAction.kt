/*
 * Suspending entry point that passes settings, the night and nine Compose state holders to
 * loadSessionList unchanged and in the same order.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.model.GameNightAwardPayload
import de.ralvevel.android.core.model.GameNightDetailPayload
import de.ralvevel.android.core.model.GameNightMomentsPayload
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.service.AppSettings

/**
 * The parameters are MutableState holders rather than plain values, so any value the callee writes
 * into them reaches the composables that read those same holders and makes them recompose.
 */
internal suspend fun sessionListLoadAction(
    settings: AppSettings,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
    linkBaseUrl: androidx.compose.runtime.MutableState<String>,
    night: GameNight,
    status: androidx.compose.runtime.MutableState<SessionStatus>,
    sessions: androidx.compose.runtime.MutableState<List<PlaySession>>,
    detail: androidx.compose.runtime.MutableState<GameNightDetailPayload?>,
    award: androidx.compose.runtime.MutableState<GameNightAwardPayload?>,
    moments: androidx.compose.runtime.MutableState<GameNightMomentsPayload?>
) = loadSessionList(settings, isLoading, error, message, linkBaseUrl, night, status, sessions, detail, award, moments)
