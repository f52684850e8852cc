package de.ralvevel.android.features.players

import android.content.Context
import android.content.res.Resources
import android.net.Uri

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds a click handler that runs the avatar upload for croppedUri in the caller's scope; the
 * handler returns before the upload finishes.
 */
private fun UploadAvatarAction(
    croppedUri: Uri,
    isLoading: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    detailPlayer: Player?,
    baseUrl: MutableState<String>,
    resources: Resources,
    message: MutableState<String>,
    appSettings: AppSettings,
    player: Player,
    payload: MutableState<PlayerDetailPayload?>,
    friendsPayload: MutableState<FriendsPayload?>,
) = { coroutineScope: CoroutineScope ->
    coroutineScope.launch {
        uploadAvatar(isLoading, error, context, detailPlayer, baseUrl, resources, message, appSettings, player, payload, friendsPayload, croppedUri)
    }
    Unit
}
