package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs one change of the Players tab: raises isLoading, clears the last error and message, runs
 * block and shows the text it returns as message. A failure lands in error, worded by the server
 * or the API client where it can; cancellation passes through.
 */
internal suspend fun runPlayersChange(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    resources: Resources,
    message: MutableState<String?>,
    block: suspend () -> String?,
) {
    isLoading.value = true
    error.value = null
    message.value = null
    try {
        message.value = block()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        error.value = failure.localizedMessage ?: resources.getString(R.string.players_action_failed)
    } finally {
        isLoading.value = false
    }
}

/** Runs action with the base URL and keeps the player list it answers with. */
internal suspend fun applyPlayers(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    players: MutableState<PlayersPayload?>,
    message: MutableState<String?>,
    action: suspend (String) -> PlayersPayload,
) = runPlayersChange(isLoading, error, resources, message) {
    players.value = action(appSettings.baseUrl())
    resources.getString(R.string.players_saved)
}

/** Runs action with the base URL and keeps the friends and requests it answers with. */
internal suspend fun applyFriends(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    friends: MutableState<FriendsPayload?>,
    message: MutableState<String?>,
    action: suspend (String) -> FriendsPayload,
) = runPlayersChange(isLoading, error, resources, message) {
    val payload = action(appSettings.baseUrl())
    friends.value = payload
    payload.message ?: resources.getString(R.string.players_friends_updated)
}

/** Runs action with the base URL and keeps the groups it answers with. */
internal suspend fun applyGroups(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    groups: MutableState<PlayerGroupsPayload?>,
    message: MutableState<String?>,
    action: suspend (String) -> PlayerGroupsPayload,
) = runPlayersChange(isLoading, error, resources, message) {
    val payload = action(appSettings.baseUrl())
    groups.value = payload
    payload.message ?: resources.getString(R.string.players_groups_updated)
}

/**
 * One refresh of the tab: players, friends with their requests, moderation (blocked users and
 * report reasons) and groups are read side by side. Nothing is kept unless all four arrive.
 */
internal suspend fun loadAll(
    appSettings: AppSettings,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    players: MutableState<PlayersPayload?>,
    friends: MutableState<FriendsPayload?>,
    moderation: MutableState<ModerationPayload?>,
    groups: MutableState<PlayerGroupsPayload?>,
) {
    isLoading.value = true
    error.value = null
    try {
        val baseUrl = appSettings.baseUrl()
        val api = RalveVelApi.shared
        coroutineScope {
            val playersAnswer = async { api.players(baseUrl) }
            val friendsAnswer = async { api.friends(baseUrl) }
            val moderationAnswer = async { api.moderation(baseUrl) }
            val groupsAnswer = async { api.playerGroups(baseUrl) }
            val loadedPlayers = playersAnswer.await()
            val loadedFriends = friendsAnswer.await()
            val loadedModeration = moderationAnswer.await()
            val loadedGroups = groupsAnswer.await()
            players.value = loadedPlayers
            friends.value = loadedFriends
            moderation.value = loadedModeration
            groups.value = loadedGroups
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        error.value = failure.localizedMessage ?: failure.toString()
    } finally {
        isLoading.value = false
    }
}
