/*
 * Starts a rematch of the current session through the API with the same night, game and
 * participants. It reports progress, failure and the new session through three Compose states. The
 * caller reads replacement to move to the started session.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.flip7Participants
import de.ralvevel.android.core.service.AppSettings

import java.util.concurrent.CancellationException

internal suspend fun requestRematch(
    model: Flip7Controller,
    appSettings: AppSettings,
    rematchBusy: MutableState<Boolean>,
    rematchError: MutableState<String?>,
    replacement: MutableState<PlaySession?>,
) {
    // Returns while a request is running, so repeated calls do not start a second session.
    if (rematchBusy.value) return
    rematchBusy.value = true
    rematchError.value = null
    try {
        // The current snapshot supplies the night, game, participant ids and the id of the session
        // being rematched.
        val detail = model.record.snapshot
        val result = RalveVelApi.shared.startSession(
            baseUrl = appSettings.baseUrl(),
            nightId = detail.session.gameNightId,
            gameId = detail.session.gameId,
            playerIds = detail.flip7Participants.map { it.id },
            rematchOfSessionId = detail.session.id,
        )
        val started = result.session
        // The night id comes from the previous session.
        replacement.value = PlaySession(
            id = started.id,
            gameId = started.gameId,
            gameName = started.gameName,
            displayName = started.displayName,
            gameNightId = detail.session.gameNightId,
            sessionCode = started.sessionCode,
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing it as an error.
        throw error
    } catch (error: Exception) {
        rematchError.value = error.localizedMessage
    } finally {
        // Runs on success, failure and cancellation, so the busy flag never stays set.
        rematchBusy.value = false
    }
}
