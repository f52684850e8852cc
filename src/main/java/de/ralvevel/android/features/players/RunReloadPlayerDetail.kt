/*
 * Has the same body as runLoadPlayerDetail: it passes the identical parameters, by name, to
 * loadPlayerDetail, so a reload does the same work as a first load.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Loads player detail and friend data.
 */
internal suspend fun runReloadPlayerDetail(
    settings: AppSettings,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    baseUrl: MutableState<String>,
    player: Player,
    payload: MutableState<PlayerDetailPayload?>,
    friendsPayload: MutableState<FriendsPayload?>,
) {
    // Editing this call alone would make a reload behave differently from runLoadPlayerDetail.
    loadPlayerDetail(
        settings = settings,
        isLoading = isLoading,
        error = error,
        baseUrl = baseUrl,
        player = player,
        payload = payload,
        friendsPayload = friendsPayload,
    )
}
