/*
 * Builds a deferred unlink-friend action. The returned lambda takes a CoroutineScope, launches
 * unlinkFriend in it with every captured argument, and returns without waiting. The loading,
 * message, error and both payload states are passed straight through, so the worker's updates
 * reach whatever observes those states.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The trailing Unit keeps the lambda's type as (CoroutineScope) -> Unit instead of returning the
 * launched Job.
 */
internal fun UnlinkFriendAction(
    connectedFriend: FriendUser,
    isLoading: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    resources: Resources,
    message: MutableState<String?>,
    appSettings: AppSettings,
    error: MutableState<String?>,
    player: Player,
    payload: MutableState<PlayerDetailPayload?>,
    friendsPayload: MutableState<FriendsPayload?>,
) = { coroutineScope: CoroutineScope ->
    coroutineScope.launch {
        unlinkFriend(connectedFriend, isLoading, baseUrl, resources, message, appSettings, error, player, payload, friendsPayload)
    }
    Unit
}
