/*
 * Packages one play session, the game night, settings and the screen's mutable state holders as a
 * suspending callback taking a coroutine scope. Invoking it hands all of them by name to the
 * package-level endSession function. The holders passed are the caller's own instances, so
 * endSession works on the same loading, error and list state the screen reads.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.model.GameNightAwardPayload
import de.ralvevel.android.core.model.GameNightDetailPayload
import de.ralvevel.android.core.model.GameNightMomentsPayload
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

/**
 * The session is fixed at construction, so each session to end needs its own instance.
 */
internal class SessionEndLoader(
    private val session: PlaySession,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val appSettings: AppSettings,
    private val message: MutableState<String>,
    private val linkBaseUrl: MutableState<String>,
    private val gameNight: GameNight,
    private val status: MutableState<SessionStatus>,
    private val sessions: MutableState<List<PlaySession>>,
    private val detail: MutableState<GameNightDetailPayload?>,
    private val award: MutableState<GameNightAwardPayload?>,
    private val moments: MutableState<GameNightMomentsPayload?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Named arguments guard against mixing up the several MutableState parameters that share a
        // type.
        endSession(
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            message = message,
            linkBaseUrl = linkBaseUrl,
            gameNight = gameNight,
            status = status,
            sessions = sessions,
            detail = detail,
            award = award,
            moments = moments,
            session = session,
        )
    }
}
