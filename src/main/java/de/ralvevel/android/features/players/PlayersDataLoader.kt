/*
 * Holds the settings and the shared loading, error, players, friends, moderation and groups
 * states, so that a single call to load passes all of them to loadAll.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings

internal class PlayersDataLoader(
    private val appSettings: AppSettings,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val players: MutableState<PlayersPayload?>,
    private val friends: MutableState<FriendsPayload?>,
    private val moderation: MutableState<ModerationPayload?>,
    private val groups: MutableState<PlayerGroupsPayload?>,
) {
    /**
     * Suspends for as long as loadAll runs. loadAll gets the caller's own MutableState objects, so
     * any results it writes appear in those holders.
     */
    suspend fun load() {
        loadAll(
            appSettings = appSettings,
            isLoading = isLoading,
            error = error,
            players = players,
            friends = friends,
            moderation = moderation,
            groups = groups,
        )
    }
}
