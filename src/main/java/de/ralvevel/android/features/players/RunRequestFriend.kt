/*
 * A suspending wrapper that forwards the detail player, resources and state holders by name to
 * requestFriend. It passes a null detailPlayer through as is, because this wrapper does no null
 * check of its own.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.Player

/**
 * Sends a friend request for the player currently shown in details.
 */
internal suspend fun runRequestFriend(
    detailPlayer: Player?,
    isLoading: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    resources: Resources,
    message: MutableState<String?>,
    friendsPayload: MutableState<FriendsPayload?>,
    error: MutableState<String?>,
) {
    // This must run in a coroutine. The message and error holders are the same objects the caller
    // owns.
    requestFriend(
        detailPlayer = detailPlayer,
        isLoading = isLoading,
        baseUrl = baseUrl,
        resources = resources,
        message = message,
        friendsPayload = friendsPayload,
        error = error,
    )
}
