/*
 * Suspending wrapper that passes the loading flag, the nullable error text, settings, night
 * status, the list of nights and the target night to endNightFromScreen unchanged and in the same
 * order.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.service.AppSettings

internal suspend fun sessionsScreenEndNightAction(
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    settings: AppSettings,
    status: androidx.compose.runtime.MutableState<NightStatus>,
    nights: androidx.compose.runtime.MutableState<List<GameNight>>,
    night: GameNight
) = endNightFromScreen(isLoading, error, settings, status, nights, night)
