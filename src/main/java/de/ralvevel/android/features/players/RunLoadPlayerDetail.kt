/*
 * A suspending wrapper that forwards every argument, unchanged and by name, to loadPlayerDetail.
 * The MutableState parameters are handed over as the same objects, so any writes loadPlayerDetail
 * makes to them are visible to whoever holds those states.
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
internal suspend fun runLoadPlayerDetail(
    settings: AppSettings,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    baseUrl: MutableState<String>,
    player: Player,
    payload: MutableState<PlayerDetailPayload?>,
    friendsPayload: MutableState<FriendsPayload?>,
) {
    // Being suspend, this can only be called from a coroutine.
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
