/*
 * Captures settings, the game night and the screen's mutable state holders as a suspending
 * callback taking a coroutine scope. Invoking it calls loadSessionList with every captured value
 * passed by name. Unlike the per-session loaders, it holds no session or player, so one instance
 * can be reused for the whole list.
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
 * The detail, award and moments holders are nullable, so loadSessionList receives them whether or
 * not they currently hold a value.
 */
internal class SessionListLoader(
    private val appSettings: AppSettings,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String>,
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
        // The named arguments match the constructor fields one to one.
        loadSessionList(
            appSettings = appSettings,
            isLoading = isLoading,
            error = error,
            message = message,
            linkBaseUrl = linkBaseUrl,
            gameNight = gameNight,
            status = status,
            sessions = sessions,
            detail = detail,
            award = award,
            moments = moments,
        )
    }
}
