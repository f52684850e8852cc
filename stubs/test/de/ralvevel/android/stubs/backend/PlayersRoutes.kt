// Stands in for the backend's players area: players, player detail and avatars, friends and friend requests
// between accounts, moderation (blocks and reports) and player groups. Every answer is computed from the state
// below and the request; writes answer with the lists the app's callers hold.
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.BlockedUser
import de.ralvevel.android.core.model.FriendRequest
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.model.PlayerGroup
import de.ralvevel.android.core.model.PlayerGroupMember
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.model.PlayerPayload
import de.ralvevel.android.core.model.PlayerSummary
import de.ralvevel.android.core.model.PlayerTopGame
import de.ralvevel.android.core.model.PlayersPayload
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

class StoredPlayer(
    val id: Int,
    val ownerId: Int,
    var name: String,
    var email: String?,
    var image: String? = null,
    var linkedUserId: Int? = null,
    val isCurrentUser: Boolean = false,
)

class StoredFriendRequest(val id: Int, val token: String, val fromId: Int, val toId: Int, val expiresAt: String)

class StoredReport(val id: Int, val reporterId: Int, val targetId: Int, val contentType: String, val reason: String, val details: String)

class StoredGroup(val id: Int, val ownerId: Int, var name: String, val playerIds: MutableList<Int>) {
    /** The viewers' own names for the group (rename for me). */
    val viewerNames = mutableMapOf<Int, String>()
    /** Accounts invited through a linked member player: "pending" until they join, then "accepted". */
    val memberStatus = linkedMapOf<Int, String>()
}

/** A finished or running session the player took part in, with each player's points. */
class PlayedSession(val session: PlaySession, val points: Map<Int, Int>, val winnerIds: Set<Int> = emptySet())

class PlayersState {
    val players = linkedMapOf<Int, StoredPlayer>()
    /** Friend links as ordered pairs (smaller account id first). */
    val friendLinks = linkedSetOf<Pair<Int, Int>>()
    val requests = linkedMapOf<String, StoredFriendRequest>()
    /** blocker id to (blocked id to blocked-at time). */
    val blocks = mutableMapOf<Int, LinkedHashMap<Int, String>>()
    val reports = mutableListOf<StoredReport>()
    val groups = linkedMapOf<Int, StoredGroup>()
    val playedSessions = mutableListOf<PlayedSession>()
    val reasons = linkedMapOf(
        "spam" to "Spam",
        "harassment" to "Harassment",
        "inappropriate" to "Inappropriate content",
        "other" to "Something else",
    )

    fun playersOf(accountId: Int) = players.values.filter { it.ownerId == accountId }
    fun areFriends(a: Int, b: Int) = link(a, b) in friendLinks
    fun isBlocked(blocker: Int, blocked: Int) = blocks[blocker]?.containsKey(blocked) == true
    fun link(a: Int, b: Int) = if (a < b) a to b else b to a
}

/** The players area's state; other areas (sessions) add played sessions through it. */
val StandInBackend.playersState: PlayersState get() = area("players") { PlayersState() }

private val modelJson = Json { encodeDefaults = true }

private inline fun <reified T> encode(value: T): JsonElement = modelJson.encodeToJsonElement(value)

private fun Account.displayName() = "$firstName $lastName".trim().ifEmpty { email }

fun StandInBackend.playersRoutes() {
    route("api/v1/players.php") { call -> playersCall(call) }
    route("api/v1/players/avatar.php") { call -> avatarCall(call) }
    route("api/v1/player_detail.php") { call -> playerDetailCall(call) }
    route("api/v1/friends.php") { call -> friendsCall(call) }
    route("api/v1/moderation.php") { call -> moderationCall(call) }
    route("api/v1/player_groups.php") { call -> groupsCall(call) }
}

// Players

private fun StandInBackend.playersPayload(accountId: Int) =
    PlayersPayload(playersState.playersOf(accountId).map { it.toModel() })

private fun StoredPlayer.toModel() = Player(id, name, email, image, linkedUserId, isCurrentUser)

private fun StandInBackend.ownPlayer(call: Call, accountId: Int): StoredPlayer {
    val id = call.int("player_id") ?: call.int("id") ?: throw ApiFailure(422, "player_id is required.", "validation")
    return playersState.players[id]?.takeIf { it.ownerId == accountId }
        ?: throw ApiFailure(404, "This player does not exist.", "not_found")
}

private fun validEmail(call: Call): String? {
    val email = call.string("email")?.trim().orEmpty()
    if (email.isEmpty()) return null
    if (!email.contains('@')) throw ApiFailure(422, "Please enter a valid e-mail address.", "validation", fieldError("email", "Invalid."))
    return email
}

private fun StandInBackend.playersCall(call: Call): Reply {
    val me = call.account
    val state = playersState
    if (call.method == "GET") return ok(encode(playersPayload(me.id)))
    when (call.string("action")) {
        "create" -> {
            val name = call.required("name")
            val player = StoredPlayer(newId(), me.id, name, validEmail(call))
            state.players[player.id] = player
        }
        "update" -> {
            val player = ownPlayer(call, me.id)
            val name = call.required("name")
            player.name = name
            player.email = validEmail(call)
        }
        "delete" -> {
            val player = ownPlayer(call, me.id)
            if (player.isCurrentUser) throw ApiFailure(422, "You can't delete your own player.", "validation")
            state.players.remove(player.id)
            state.groups.values.forEach { it.playerIds.remove(player.id) }
        }
        "sync_linked" -> state.friendLinks.filter { me.id in it.toList() }.forEach { (a, b) ->
            linkPlayer(me.id, if (a == me.id) b else a)
        }
        "ensure_me" -> {
            val own = state.playersOf(me.id).firstOrNull { it.isCurrentUser }
                ?: StoredPlayer(newId(), me.id, me.displayName(), me.email, isCurrentUser = true).also { state.players[it.id] = it }
            return ok(encode(PlayerPayload(own.toModel())))
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
    return ok(encode(playersPayload(me.id)))
}

/** Multipart upload of a player's image: the fields player_id and player_image (the file). */
private fun StandInBackend.avatarCall(call: Call): Reply {
    val me = call.account
    if (call.method != "POST") throw ApiFailure(405, "Method not allowed.", "method")
    val boundary = call.contentType.substringAfter("boundary=", "").trim()
    if (!call.contentType.startsWith("multipart/form-data") || boundary.isEmpty()) {
        throw ApiFailure(400, "A multipart body is required.", "bad_request")
    }
    val parts = call.rawBody.toString(Charsets.ISO_8859_1).split("--$boundary")
        .mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = part.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            Triple(name, fileName, part.substring(headerEnd + 4).removeSuffix("\r\n"))
        }
    val playerId = parts.firstOrNull { it.first == "player_id" }?.third?.trim()?.toIntOrNull()
        ?: throw ApiFailure(422, "player_id is required.", "validation")
    val file = parts.firstOrNull { it.first == "player_image" && it.second != null && it.third.isNotEmpty() }
        ?: throw ApiFailure(422, "Please choose an image.", "validation", fieldError("player_image", "Required."))
    val player = playersState.players[playerId]?.takeIf { it.ownerId == me.id }
        ?: throw ApiFailure(404, "This player does not exist.", "not_found")
    player.image = upload("uploads/players/${player.id}-${newId()}.${file.second!!.substringAfterLast('.', "jpg")}", file.third.toByteArray(Charsets.ISO_8859_1))
    return ok(encode(playersPayload(me.id)))
}

private fun StandInBackend.playerDetailCall(call: Call): Reply {
    val me = call.account
    val player = ownPlayer(call, me.id)
    val played = playersState.playedSessions.filter { player.id in it.points }
        .sortedByDescending { it.session.startedAt.orEmpty() }
    val topGames = played.groupBy { it.session.gameId }.map { (gameId, sessions) ->
        val first = sessions.first().session
        PlayerTopGame(
            gameId = gameId,
            gameName = first.gameName,
            displayName = first.displayName,
            fullDisplayName = first.fullDisplayName,
            sessionsTotal = sessions.size,
            pointsTotal = sessions.sumOf { it.points.getValue(player.id) },
        )
    }.sortedWith(compareByDescending<PlayerTopGame> { it.sessionsTotal }.thenByDescending { it.pointsTotal })
    val summary = PlayerSummary(
        sessionsTotal = played.size,
        activeSessionsTotal = played.count { it.session.active },
        archivedSessionsTotal = played.count { !it.session.active },
        gamesTotal = topGames.size,
        pointsTotal = played.sumOf { it.points.getValue(player.id) },
        scoresTotal = played.size,
        winsTotal = played.count { player.id in it.winnerIds },
    )
    return ok(encode(PlayerDetailPayload(player.toModel(), summary, topGames, played.map { it.session })))
}

// Friends

private fun StandInBackend.friendsPayload(accountId: Int, message: String? = null): FriendsPayload {
    val state = playersState
    val friends = state.friendLinks.filter { accountId in it.toList() }
        .mapNotNull { (a, b) -> accounts[if (a == accountId) b else a] }
        .map { FriendUser(it.id, it.displayName(), it.email) }
    val requests = state.requests.values.filter { it.fromId == accountId || it.toId == accountId }.mapNotNull { request ->
        val outgoing = request.fromId == accountId
        val other = accounts[if (outgoing) request.toId else request.fromId] ?: return@mapNotNull null
        FriendRequest(
            id = request.id,
            token = request.token,
            direction = if (outgoing) "outgoing" else "incoming",
            expiresAt = request.expiresAt,
            user = FriendUser(other.id, other.displayName(), other.email),
        )
    }
    return FriendsPayload(friends, requests, message)
}

/** Gives owner a player linked to the friend: the one with the friend's e-mail, or a new one. */
private fun StandInBackend.linkPlayer(ownerId: Int, friendId: Int) {
    val state = playersState
    val friend = accounts[friendId] ?: return
    if (state.playersOf(ownerId).any { it.linkedUserId == friendId }) return
    val byEmail = state.playersOf(ownerId).firstOrNull {
        it.linkedUserId == null && !it.isCurrentUser && it.email.equals(friend.email, ignoreCase = true)
    }
    if (byEmail != null) {
        byEmail.linkedUserId = friendId
    } else {
        StoredPlayer(newId(), ownerId, friend.displayName(), friend.email, linkedUserId = friendId).also { state.players[it.id] = it }
    }
}

private fun StandInBackend.endFriendship(a: Int, b: Int) {
    val state = playersState
    state.friendLinks.remove(state.link(a, b))
    state.requests.values.removeAll { (it.fromId == a && it.toId == b) || (it.fromId == b && it.toId == a) }
    state.players.values.filter { (it.ownerId == a && it.linkedUserId == b) || (it.ownerId == b && it.linkedUserId == a) }
        .forEach { it.linkedUserId = null }
}

private fun StandInBackend.friendsCall(call: Call): Reply {
    val me = call.account
    val state = playersState
    if (call.method == "GET") return ok(encode(friendsPayload(me.id)))
    val message = when (val action = call.string("action")) {
        "request" -> {
            val email = call.required("email")
            val other = accountByEmail(email)?.takeIf { !state.isBlocked(it.id, me.id) }
                ?: throw ApiFailure(404, "No account uses this e-mail address.", "not_found", fieldError("email", "Unknown."))
            if (other.id == me.id) throw ApiFailure(422, "You can't send a friend request to yourself.", "validation")
            if (state.isBlocked(me.id, other.id)) throw ApiFailure(422, "Unblock ${other.displayName()} first.", "blocked")
            if (state.areFriends(me.id, other.id)) throw ApiFailure(409, "You are already friends.", "conflict")
            if (state.requests.values.any { (it.fromId == me.id && it.toId == other.id) || (it.fromId == other.id && it.toId == me.id) }) {
                throw ApiFailure(409, "A friend request between you is already open.", "conflict")
            }
            val request = StoredFriendRequest(
                newId(), UUID.randomUUID().toString(), me.id, other.id,
                Instant.now().plus(14, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
            )
            state.requests[request.token] = request
            "Friend request sent to ${other.displayName()}."
        }
        "accept", "reject", "cancel" -> {
            val token = call.required("token")
            val request = state.requests[token]?.takeIf { if (action == "cancel") it.fromId == me.id else it.toId == me.id }
                ?: throw ApiFailure(404, "This friend request is no longer open.", "not_found")
            state.requests.remove(token)
            val other = accounts[if (action == "cancel") request.toId else request.fromId]
            when (action) {
                "accept" -> {
                    state.friendLinks += state.link(request.fromId, request.toId)
                    linkPlayer(request.fromId, request.toId)
                    linkPlayer(request.toId, request.fromId)
                    "You and ${other?.displayName()} are friends now."
                }
                "reject" -> "Friend request declined."
                else -> "Friend request withdrawn."
            }
        }
        "unlink" -> {
            val userId = call.int("user_id") ?: throw ApiFailure(422, "user_id is required.", "validation")
            if (!state.areFriends(me.id, userId)) throw ApiFailure(404, "You are not friends with this user.", "not_found")
            endFriendship(me.id, userId)
            "Friend link removed."
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
    return ok(encode(friendsPayload(me.id, message)))
}

// Moderation

private fun StandInBackend.moderationPayload(accountId: Int, message: String? = null, reportId: Int? = null) =
    ModerationPayload(
        blocked = playersState.blocks[accountId].orEmpty().mapNotNull { (id, at) ->
            accounts[id]?.let { BlockedUser(it.id, it.displayName(), blockedAt = at) }
        },
        reasons = playersState.reasons,
        message = message,
        reportId = reportId,
        created = reportId?.let { true },
    )

private fun StandInBackend.moderationCall(call: Call): Reply {
    val me = call.account
    val state = playersState
    if (call.method == "GET") return ok(encode(moderationPayload(me.id)))
    return when (call.string("action")) {
        "block" -> {
            val user = call.int("user_id")?.let { accounts[it] } ?: throw ApiFailure(404, "This user does not exist.", "not_found")
            if (user.id == me.id) throw ApiFailure(422, "You can't block yourself.", "validation")
            state.blocks.getOrPut(me.id) { linkedMapOf() }[user.id] = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
            endFriendship(me.id, user.id)
            ok(encode(moderationPayload(me.id, "${user.displayName()} is blocked.")))
        }
        "unblock" -> {
            val userId = call.int("user_id") ?: throw ApiFailure(422, "user_id is required.", "validation")
            val user = state.blocks[me.id]?.remove(userId)?.let { accounts[userId] }
                ?: throw ApiFailure(404, "This user is not blocked.", "not_found")
            ok(encode(moderationPayload(me.id, "${user.displayName()} is no longer blocked.")))
        }
        "report" -> {
            val target = call.int("target_user_id")?.let { accounts[it] }
                ?: throw ApiFailure(404, "This user does not exist.", "not_found")
            val reason = call.required("reason")
            if (reason !in state.reasons) {
                throw ApiFailure(422, "Please choose a reason.", "validation", fieldError("reason", "Unknown reason."))
            }
            val report = StoredReport(newId(), me.id, target.id, call.required("content_type"), reason, call.string("details").orEmpty())
            state.reports += report
            ok(encode(moderationPayload(me.id, "Thanks, your report about ${target.displayName()} was sent.", report.id)))
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
}

// Groups

private fun StandInBackend.groupsPayload(accountId: Int, message: String? = null): PlayerGroupsPayload {
    val state = playersState
    val visible = state.groups.values.filter { it.ownerId == accountId || it.memberStatus.containsKey(accountId) }
    val groups = visible.map { group ->
        val members = group.playerIds.mapNotNull { state.players[it] }.map { player ->
            val status = player.linkedUserId?.let { group.memberStatus[it] } ?: "accepted"
            PlayerGroupMember(
                id = player.id,
                playerId = player.id,
                name = player.name,
                email = player.email,
                image = player.image,
                linkedUserId = player.linkedUserId,
                status = status,
                isCurrentUser = player.linkedUserId == accountId || (player.isCurrentUser && player.ownerId == accountId),
            )
        }
        PlayerGroup(
            id = group.id,
            name = group.viewerNames[accountId] ?: group.name,
            defaultName = group.name,
            viewerRole = if (group.ownerId == accountId) "owner" else "member",
            viewerStatus = if (group.ownerId == accountId) "accepted" else group.memberStatus.getValue(accountId),
            membersCount = members.size,
            members = members,
            acceptedPlayerIds = members.filter { it.status == "accepted" }.map { it.playerId },
        )
    }
    return PlayerGroupsPayload(groups, visible.count { it.memberStatus[accountId] == "pending" }, message)
}

private fun StandInBackend.groupPlayerIds(call: Call, accountId: Int): MutableList<Int> {
    val ids = (call.json["player_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
    ids.firstOrNull { playersState.players[it]?.ownerId != accountId }?.let {
        throw ApiFailure(422, "Player $it is not one of your players.", "validation", fieldError("player_ids", "Unknown player.", it))
    }
    return ids.distinct().toMutableList()
}

/** Invites the accounts behind linked member players; those no longer in the group leave it. */
private fun StandInBackend.syncMembers(group: StoredGroup) {
    val linked = group.playerIds.mapNotNull { playersState.players[it]?.linkedUserId }.filter { it != group.ownerId }.toSet()
    group.memberStatus.keys.retainAll(linked)
    linked.forEach { group.memberStatus.putIfAbsent(it, "pending") }
}

private fun StandInBackend.groupsCall(call: Call): Reply {
    val me = call.account
    val state = playersState
    if (call.method == "GET") return ok(encode(groupsPayload(me.id)))
    val action = call.string("action")
    if (action == "create") {
        val name = call.required("name")
        val group = StoredGroup(newId(), me.id, name, groupPlayerIds(call, me.id))
        state.groups[group.id] = group
        syncMembers(group)
        return ok(encode(groupsPayload(me.id, "Group $name created.")))
    }
    val group = call.int("group_id")?.let { state.groups[it] }
        ?.takeIf { it.ownerId == me.id || it.memberStatus.containsKey(me.id) }
        ?: throw ApiFailure(404, "This group does not exist.", "not_found")
    val ownerOnly = { if (group.ownerId != me.id) throw ApiFailure(403, "Only the group's owner can do this.", "forbidden") }
    val message = when (action) {
        "rename" -> {
            group.viewerNames[me.id] = call.required("name")
            "Group renamed."
        }
        "update" -> {
            ownerOnly()
            val name = call.required("name")
            val ids = groupPlayerIds(call, me.id)
            group.name = name
            group.viewerNames.remove(me.id)
            group.playerIds.apply { clear(); addAll(ids) }
            syncMembers(group)
            "Group saved."
        }
        "delete" -> {
            ownerOnly()
            state.groups.remove(group.id)
            "Group deleted."
        }
        "accept" -> {
            if (group.memberStatus[me.id] != "pending") throw ApiFailure(409, "There is no invitation to this group.", "conflict")
            group.memberStatus[me.id] = "accepted"
            "You joined ${group.name}."
        }
        "decline", "leave" -> {
            if (group.ownerId == me.id) throw ApiFailure(422, "The owner can't leave the group; delete it instead.", "validation")
            group.memberStatus.remove(me.id)
            group.viewerNames.remove(me.id)
            if (action == "decline") "Invitation declined." else "You left ${group.name}."
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
    return ok(encode(groupsPayload(me.id, message)))
}
