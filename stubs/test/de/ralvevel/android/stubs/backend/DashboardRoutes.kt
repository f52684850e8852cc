// Stands in for the backend's dashboard (GET api/v1/dashboard.php): the signed-in account's summary, its active and
// past nights and its live sessions, computed from the players area's and the sessions area's state.
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.DashboardLiveParticipant
import de.ralvevel.android.core.model.DashboardLiveSession
import de.ralvevel.android.core.model.DashboardLiveUser
import de.ralvevel.android.core.model.DashboardNight
import de.ralvevel.android.core.model.DashboardPayload
import de.ralvevel.android.core.model.DashboardSummary
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

private val dashboardJson = Json { encodeDefaults = true }

fun StandInBackend.dashboardRoutes() {
    route("api/v1/dashboard.php") { call -> ok(dashboardJson.encodeToJsonElement(dashboard(call.account))) }
}

private fun StandInBackend.dashboard(me: Account): DashboardPayload {
    val players = playersState
    val nights = sessionsState.nights.values
        .filter { night -> night.creatorId == me.id || night.hostAccountId == me.id || night.playerIds.any { players.players[it]?.linkedUserId == me.id } }
        .sortedByDescending { it.startedAt }
        .map { night ->
            val view = gameNight(night, me)
            night.active to DashboardNight(view.id, view.title, view.startedAt, view.endedAt, view.sessionsCount, view.playersCount, view.viewerRole)
        }
    val live = sessionsState.sessions.values
        .filter { it.active && sessionsState.nights[it.nightId]?.active == true && canSee(it, me) }
        .sortedByDescending { it.startedAt }
        .map { session ->
            val night = sessionsState.nights.getValue(session.nightId)
            val leader = accounts[session.hostAccountId]
            DashboardLiveSession(
                id = session.id,
                gameId = session.game.id,
                displayName = session.game.displayName,
                gameName = session.game.name,
                gameNightId = night.id,
                gameNightTitle = night.title,
                sessionCode = "S-${session.id}",
                startedAt = session.startedAt,
                active = true,
                viewerRole = if (session.hostAccountId == me.id) "leader" else "participant",
                leader = leader?.let { DashboardLiveUser(it.id, "${it.firstName} ${it.lastName}".trim(), it.email) } ?: DashboardLiveUser(),
                participants = session.playerIds.mapIndexed { index, id ->
                    val player = players.players[id]
                    DashboardLiveParticipant(
                        playerId = id,
                        name = player?.name ?: "Player $id",
                        email = player?.email,
                        image = player?.image,
                        linkedUserId = player?.linkedUserId,
                        isLinkedProfile = player?.linkedUserId != null,
                        isCurrentUser = player?.linkedUserId == me.id,
                        turnOrder = index + 1,
                    )
                },
                participantsCount = session.playerIds.size,
                url = "https://appsite.example/sessions/${session.id}",
            )
        }
    val games = sessionsState.games.values
    val summary = DashboardSummary(
        gamesTotal = games.size,
        playersTotal = players.playersOf(me.id).size,
        friendsTotal = players.friendLinks.count { it.first == me.id || it.second == me.id },
        ownedTotal = games.count { it.status == "owned" },
        wishlistTotal = games.count { it.status == "wishlist" },
        hiddenTotal = games.count { it.status == "hidden" },
        activeNightsTotal = nights.count { it.first },
        liveSessionsTotal = live.size,
    )
    return DashboardPayload(
        summary = summary,
        activeNights = nights.filter { it.first }.map { it.second },
        liveSessions = live,
        pastNights = nights.filterNot { it.first }.map { it.second },
    )
}
