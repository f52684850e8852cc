/*
 * Suspending step that reloads player data by forwarding the app settings and six state holders to
 * loadAll. These are the shared loading flag and error text, plus the players, friends, moderation
 * and groups payloads. It holds no logic of its own, so what gets fetched and in which order is
 * decided by loadAll.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

internal class LoadAllPlayersFlow(
    private val settings: AppSettings,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val players: MutableState<PlayersPayload?>,
    private val friends: MutableState<FriendsPayload?>,
    private val moderation: MutableState<ModerationPayload?>,
    private val groups: MutableState<PlayerGroupsPayload?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadAll(
            appSettings = settings,
            isLoading = isLoading,
            error = error,
            players = players,
            friends = friends,
            moderation = moderation,
            groups = groups
        )
    }
}
