/*
 * A suspending wrapper that passes the edited name and email, together with the detail player,
 * settings and state holders, by name to updatePlayerDetail. It takes both a nullable detailPlayer
 * and a non-null player and forwards each one separately, and nothing here checks that they match.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Saves the edited name and e-mail of the player shown in details.
 */
internal suspend fun runUpdatePlayerDetail(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    detailPlayer: Player?,
    baseUrl: MutableState<String>,
    resources: Resources,
    message: MutableState<String?>,
    settings: AppSettings,
    player: Player,
    payload: MutableState<PlayerDetailPayload?>,
    friendsPayload: MutableState<FriendsPayload?>,
    name: String,
    email: String,
) {
    // The name and email are forwarded exactly as given, with no trimming or validation in this
    // wrapper.
    updatePlayerDetail(
        isLoading = isLoading,
        error = error,
        detailPlayer = detailPlayer,
        baseUrl = baseUrl,
        resources = resources,
        message = message,
        settings = settings,
        player = player,
        payload = payload,
        friendsPayload = friendsPayload,
        name = name,
        email = email,
    )
}
