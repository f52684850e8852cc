package de.ralvevel.android.features.players

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.service.AppSettings
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads the detail of player (summary, top games, sessions) and the friends, which tell whether
 * the player is linked to a friend. baseUrl keeps the resolved server address for the pane's
 * later calls; it is set before the reads, so those calls have it even when a read fails.
 */
internal suspend fun loadPlayerDetail(
    settings: AppSettings,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    baseUrl: MutableState<String>,
    player: Player,
    payload: MutableState<PlayerDetailPayload?>,
    friendsPayload: MutableState<FriendsPayload?>,
) {
    isLoading.value = true
    error.value = null
    try {
        baseUrl.value = settings.baseUrl()
        payload.value = RalveVelApi.shared.playerDetail(baseUrl.value, player.id)
        friendsPayload.value = RalveVelApi.shared.friends(baseUrl.value)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        error.value = failure.localizedMessage ?: failure.toString()
    } finally {
        isLoading.value = false
    }
}

/** Saves name and e-mail of the player shown, then reads the detail again. */
internal suspend fun updatePlayerDetail(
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
    runPlayersChange(isLoading, error, resources, message) {
        RalveVelApi.shared.updatePlayer(baseUrl.value, (detailPlayer ?: player).id, name, email)
        resources.getString(R.string.players_saved)
    }
    if (error.value == null) loadPlayerDetail(settings, isLoading, error, baseUrl, player, payload, friendsPayload)
}

/** Uploads the cropped photo of the player shown, then reads the detail again. */
internal suspend fun uploadAvatar(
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
    croppedUri: Uri,
) {
    runPlayersChange(isLoading, error, resources, message) {
        RalveVelApi.shared.uploadPlayerAvatar(context, baseUrl.value, (detailPlayer ?: player).id, croppedUri)
        resources.getString(R.string.players_photo_saved)
    }
    if (error.value == null) loadPlayerDetail(appSettings, isLoading, error, baseUrl, player, payload, friendsPayload)
}

/**
 * Sends a friend request to the e-mail address of the player shown. A player without an address
 * has nobody to ask, so nothing is sent.
 */
internal suspend fun requestFriend(
    detailPlayer: Player?,
    isLoading: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    resources: Resources,
    message: MutableState<String?>,
    friendsPayload: MutableState<FriendsPayload?>,
    error: MutableState<String?>,
) {
    val email = detailPlayer?.email?.takeIf { it.isNotBlank() } ?: return
    runPlayersChange(isLoading, error, resources, message) {
        val friends = RalveVelApi.shared.requestFriend(baseUrl.value, email)
        friendsPayload.value = friends
        friends.message ?: resources.getString(R.string.players_friends_updated)
    }
}

/** Ends the friend link behind the player shown, then reads the detail again. */
internal suspend fun unlinkFriend(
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
) {
    runPlayersChange(isLoading, error, resources, message) {
        val friends = RalveVelApi.shared.unlinkFriend(baseUrl.value, connectedFriend.id)
        friendsPayload.value = friends
        friends.message ?: resources.getString(R.string.players_friends_updated)
    }
    if (error.value == null) loadPlayerDetail(appSettings, isLoading, error, baseUrl, player, payload, friendsPayload)
}

/** Deletes the player shown; onRemoved runs only once the server has deleted it. */
internal suspend fun deletePlayer(
    isLoading: MutableState<Boolean>,
    detailPlayer: Player?,
    baseUrl: MutableState<String>,
    onRemoved: () -> Unit,
    error: MutableState<String?>,
) {
    val player = detailPlayer ?: return
    isLoading.value = true
    error.value = null
    try {
        RalveVelApi.shared.deletePlayer(baseUrl.value, player.id)
        onRemoved()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        error.value = failure.localizedMessage ?: failure.toString()
    } finally {
        isLoading.value = false
    }
}

internal fun setPlayerDetailSelectedSession(selectedSession: MutableState<PlaySession?>, session: PlaySession) {
    selectedSession.value = session
}
