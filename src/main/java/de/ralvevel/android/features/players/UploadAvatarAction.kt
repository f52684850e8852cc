/*
 * Offers two ways to upload a player's avatar. The top-level function builds a lambda that
 * launches uploadAvatar in a scope the caller gives and returns without waiting. The class is a
 * suspending callback that runs the upload inside the calling coroutine through applyPlayers,
 * handing it the shared loading, error, message and players states plus a block to run.
 */
package de.ralvevel.android.features.players

import android.content.Context
import android.content.res.Resources
import android.net.Uri

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callers cannot await this upload, because the lambda returns as soon as the coroutine is
 * launched.
 */
internal fun UploadAvatarAction(
    croppedUri: Uri,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    detailPlayer: Player?,
    baseUrl: MutableState<String>,
    resources: Resources,
    message: MutableState<String?>,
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

/**
 * Unlike the function, this is awaited: invoking it suspends until applyPlayers finishes.
 */
internal class UploadAvatarAction(
    private val context: Context?,
    private val player: Player,
    private val uri: Uri,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val players: MutableState<PlayersPayload?>,
    private val message: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; the upload suspends within the calling coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // applyPlayers calls the block with the base URL, so this class needs no baseUrl state of
        // its own.
        applyPlayers(isLoading, error, appSettings, resources, players, message) { baseUrl ->
            RalveVelApi.shared.uploadPlayerAvatar(context!!, baseUrl, player.id, uri)
        }
    }
}
