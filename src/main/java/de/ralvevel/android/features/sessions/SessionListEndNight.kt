/*
 * Suspending wrapper that passes the loading flag, error text, settings, back callback and night
 * to endNightFromList unchanged and in the same order.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.service.AppSettings

internal suspend fun sessionListEndNight(
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    settings: AppSettings,
    onBack: () -> Unit,
    night: GameNight
) = endNightFromList(isLoading, error, settings, onBack, night)
