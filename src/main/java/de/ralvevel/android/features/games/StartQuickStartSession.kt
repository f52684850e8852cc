/*
 * Loads the game night named by result.gameNightId from the configured base URL. It then turns the
 * payload's session into a PlaySession using that night and hands it to onStarted.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.SessionStartPayload
import de.ralvevel.android.core.model.toPlaySession
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.starts.StartResult

internal suspend fun startQuickStartSession(
    result: StartResult,
    payload: SessionStartPayload,
    appSettings: AppSettings,
    errorState: MutableState<String?>,
    onStarted: (PlaySession) -> Unit,
) {
    // If the fetch or the conversion throws, the localized message goes into errorState and
    // onStarted is not called. A success does not clear an earlier error.
    runCatching {
        RalveVelApi.shared.gameNightDetail(appSettings.baseUrl(), result.gameNightId).gameNight
    }.onSuccess { night ->
        onStarted(payload.session.toPlaySession(night))
    }.onFailure { err ->
        errorState.value = err.localizedMessage
    }
}
