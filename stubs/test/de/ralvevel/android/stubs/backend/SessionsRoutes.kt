// Stands in for the backend's game nights and sessions: nights (list, create as a start, end, add a game, host
// transfer, detail, award, moments), sessions (list, start as a start, end), the session detail with the generic score
// sheet (rounds per score profile, category sheets, delete the newest round, host and scorekeeping transfer) and teams.
// Starts answer 201 with the Idempotency-* headers and replay the stored answer for a key seen before; every score
// write checks the expected revision (409 when stale). Every answer is computed from the state below and the request.
//
// Hook for score profiles with rules of their own (Kniffel, Flip 7, Console Cup …): register a handler in your routes
// function, and the session detail route hands the sessions of that profile to it:
//
//     sessionsState.profiles[KniffelProfile] = SessionProfileHandler(
//         detail = { session, base -> kniffelGame(session.id, session.playerIds.map { it.toLong() }).detail(base) },
//         write = { call, session, base -> kniffelWrite(call, kniffelGame(…), base, session.canWrite) },
//     )
//
// base is the session's generic detail for the caller: session info (viewer role, can_write, write access, score
// profile), players in seat order with totals 0, no rounds. A write's answer ending the session (session.active false)
// marks the session finished by its game; an answer with active true opens it again. Host and scorekeeping transfers
// stay here for every profile. Other areas read nights and sessions through sessionsState (nights, sessions,
// gameNight(…), playSession(…), hostedSession(call, id)).
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.CategoryScoreSheet
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.model.GameNightAwardGame
import de.ralvevel.android.core.model.GameNightAwardPayload
import de.ralvevel.android.core.model.GameNightAwardPlayer
import de.ralvevel.android.core.model.GameNightAwardStanding
import de.ralvevel.android.core.model.GameNightAwardWinner
import de.ralvevel.android.core.model.GameNightCreatePayload
import de.ralvevel.android.core.model.GameNightDetailPayload
import de.ralvevel.android.core.model.GameNightMoment
import de.ralvevel.android.core.model.GameNightMomentsPayload
import de.ralvevel.android.core.model.GameNightsPayload
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.RoundScore
import de.ralvevel.android.core.model.ScoreProfileMeta
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.ScoreSheetPlayer
import de.ralvevel.android.core.model.ScoreSheetSection
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionInfo
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.model.SessionScoreContract
import de.ralvevel.android.core.model.SessionStartPayload
import de.ralvevel.android.core.model.SessionWriteAccess
import de.ralvevel.android.core.model.SessionWriteCandidate
import de.ralvevel.android.core.model.SessionsPayload
import de.ralvevel.android.core.model.StartedSession
import de.ralvevel.android.core.model.Team
import de.ralvevel.android.core.model.TeamLeadership
import de.ralvevel.android.core.model.TeamLeadershipCandidate
import de.ralvevel.android.core.model.TeamSession
import de.ralvevel.android.core.model.TeamsPayload
import de.ralvevel.android.core.scoring.ScoreContract
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull

/**
 * Nights, sessions, rounds and teams live as mutable records in SessionsState, keyed by ids from
 * newId, and a session is visible to whoever may see its night: its creator, its host, or the
 * account linked to one of its players. HostedSession pairs a record with the caller, so write
 * rights follow writerAccountId, which the transfers move. A session stops being active when ended
 * by hand (endedAt) or by its game (finishedByGame). Each generic score write bumps version and so
 * the revision, each detail build stores fresh totals on the record, and syncPlayed mirrors every
 * change into the players area.
 */
class StoredNight(val id: Int, val creatorId: Int, val title: String, val playerIds: List<Int>, val startedAt: String) {
    var hostAccountId = creatorId
    val gameIds = mutableListOf<Int>()
    var endedAt: String? = null
    val active: Boolean get() = endedAt == null
}

class StoredRound(val id: Int, val starterPlayerId: Int?, val scores: List<RoundScore>, val startedAt: String)

class StoredTeam(val id: Int, val sessionId: Int, val name: String, val color: String, val emoji: String) {
    var image: String? = null
    val memberIds = mutableListOf<Int>()
}

class StoredSession(
    val id: Int,
    val nightId: Int,
    val game: Game,
    val scoreProfile: String,
    /** The players in seat order. */
    val playerIds: List<Int>,
    val startedAt: String,
    val roundLimit: Int?,
    var hostAccountId: Int,
) {
    var writerAccountId = hostAccountId
    var endedAt: String? = null
    /** Set by the game's own end (a limit reached, a handler's finished game), apart from ending it by hand. */
    var finishedByGame = false
    val active: Boolean get() = endedAt == null && !finishedByGame
    val rounds = mutableListOf<StoredRound>()
    /** Category sheet values per player id and category id. */
    val sheetValues = linkedMapOf<Int, MutableMap<String, Int>>()
    var winnerIds: List<Int> = emptyList()
    /** Totals as last answered, for the award and the players area. */
    var totals: Map<Int, Long> = emptyMap()
    var version = 1
    val revision: String get() = "score-$id-$version"
}

/** A session as the signed-in caller sees it. */
class HostedSession(val record: StoredSession, val viewer: Account) {
    val id: Int get() = record.id
    val scoreProfile: String get() = record.scoreProfile
    val playerIds: List<Int> get() = record.playerIds
    val roundLimit: Int? get() = record.roundLimit
    val active: Boolean get() = record.active
    /** Whether the caller keeps the score (the host, or whom the host handed scorekeeping to). */
    val canWrite: Boolean get() = viewer.id == record.writerAccountId

    fun setFinished(finished: Boolean) {
        record.finishedByGame = finished
    }
}

/** Session detail handling of a score profile with rules of its own (see the top of this file). */
class SessionProfileHandler(
    val detail: (session: HostedSession, base: SessionDetailPayload) -> SessionDetailPayload,
    val write: (call: Call, session: HostedSession, base: SessionDetailPayload) -> SessionDetailPayload,
)

class SessionsState {
    val nights = linkedMapOf<Int, StoredNight>()
    val sessions = linkedMapOf<Int, StoredSession>()
    val teams = linkedMapOf<Int, StoredTeam>()
    /** The games the backend knows; GET api/v1/games.php lists them until the games area serves its own catalog. */
    val games = linkedMapOf<Int, Game>()
    /** Category sheet sections by score profile: sessions of such a profile keep a sheet instead of rounds. */
    val sheetTemplates = mutableMapOf<String, List<ScoreSheetSection>>()
    val profiles = mutableMapOf<String, SessionProfileHandler>()
    /** Answers of starts by their idempotency key. */
    val starts = mutableMapOf<String, JsonElement>()
}

val StandInBackend.sessionsState: SessionsState get() = area("sessions") { SessionsState() }

private val sessionsJson = Json { encodeDefaults = true }

private inline fun <reified T> encoded(value: T): JsonElement = sessionsJson.encodeToJsonElement(value)

private fun now(): String = Instant.now().toString()

private fun Account.fullName(): String = "$firstName $lastName".trim().ifEmpty { email }

fun StandInBackend.sessionsRoutes() {
    route("api/v1/game_nights.php") { call -> nightsCall(call) }
    route("api/v1/game_night_detail.php") { call -> ok(encoded(nightDetail(visibleNight(call, call.requiredId("id")), call.account))) }
    route("api/v1/game_night_award.php") { call -> ok(encoded(award(visibleNight(call, call.requiredId("id")), call.account))) }
    route("api/v1/game_night_moments.php") { call -> ok(encoded(moments(visibleNight(call, call.requiredId("id")), call.account))) }
    route("api/v1/sessions.php") { call -> sessionsCall(call) }
    route("api/v1/session_detail.php") { call -> sessionDetailCall(call) }
    route("api/v1/teams.php") { call -> teamsCall(call) }
    route("api/v1/games.php") { call ->
        call.account
        ok(encoded(GamesPayload(games = sessionsState.games.values.toList())))
    }
}

private fun Call.requiredId(name: String): Int = int(name) ?: throw ApiFailure(422, "$name is required.", "validation", fieldError(name, "Required."))

private fun Call.ids(name: String): List<Int> = (json[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }.orEmpty()

// Nights

private fun StandInBackend.canSee(night: StoredNight, viewer: Account): Boolean =
    night.creatorId == viewer.id || night.hostAccountId == viewer.id ||
        night.playerIds.any { playersState.players[it]?.linkedUserId == viewer.id }

fun StandInBackend.visibleNight(call: Call, id: Int): StoredNight {
    val night = sessionsState.nights[id]?.takeIf { canSee(it, call.account) } ?: throw ApiFailure(404, "This night does not exist.", "not_found")
    return night
}

/** A night as the viewer sees it. */
fun StandInBackend.gameNight(night: StoredNight, viewer: Account): GameNight = GameNight(
    id = night.id,
    title = night.title,
    startedAt = night.startedAt,
    endedAt = night.endedAt,
    active = night.active,
    status = if (night.active) "active" else "archived",
    sessionsCount = sessionsState.sessions.values.count { it.nightId == night.id },
    playersCount = night.playerIds.size,
    viewerRole = if (night.hostAccountId == viewer.id) "leader" else "participant",
)

private fun StandInBackend.player(id: Int): Player =
    playersState.players[id]?.let { Player(it.id, it.name, it.email, it.image, it.linkedUserId) } ?: Player(id, "Player $id")

private fun StandInBackend.nightDetail(night: StoredNight, viewer: Account) =
    GameNightDetailPayload(gameNight(night, viewer), night.playerIds.map { player(it) })

private fun StandInBackend.nightsCall(call: Call): Reply {
    val me = call.account
    val state = sessionsState
    if (call.method == "GET") {
        val active = call.query["active"]?.let { it == "1" }
        val nights = state.nights.values.filter { canSee(it, me) && (active == null || it.active == active) }
            .sortedByDescending { it.startedAt }
        return ok(encoded(GameNightsPayload(nights.map { gameNight(it, me) })))
    }
    if (call.string("action") == null) return start(call) { createNight(call, me) }
    val night = visibleNight(call, call.requiredId("id"))
    if (night.hostAccountId != me.id) throw ApiFailure(403, "Only the host can change the night.", "forbidden")
    when (call.string("action")) {
        "end" -> {
            if (!night.active) throw ApiFailure(409, "The night has ended.", "finished")
            night.endedAt = now()
            state.sessions.values.filter { it.nightId == night.id && it.endedAt == null }.forEach { end(it) }
        }
        "add_game" -> {
            val gameId = call.requiredId("game_id")
            if (gameId !in state.games) throw ApiFailure(404, "This game does not exist.", "not_found")
            if (gameId !in night.gameIds) night.gameIds += gameId
        }
        "transfer_host" -> {
            val candidate = playersState.players[call.requiredId("player_id")]?.takeIf { it.id in night.playerIds }
                ?: throw ApiFailure(404, "This player is not in the night.", "not_found")
            val account = candidate.linkedUserId?.takeIf { it != me.id && it in accounts }
                ?: throw ApiFailure(422, "Only a player with an account can host.", "validation", fieldError("player_id", "No account.", candidate.id))
            night.hostAccountId = account
            return ok(encoded(nightDetail(night, me)))
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
    return ok(JsonObject(mapOf("message" to JsonPrimitive("Saved."))))
}

/** A night needs at least two of the caller's players and one known game; a start game starts a session with all. */
private fun StandInBackend.createNight(call: Call, me: Account): JsonElement {
    val state = sessionsState
    val playerIds = call.ids("player_ids").distinct()
    val gameIds = call.ids("game_ids").distinct()
    if (playerIds.size < 2) throw ApiFailure(422, "A game night needs at least two players.", "validation", fieldError("player_ids", "At least two."))
    if (playerIds.any { playersState.players[it]?.ownerId != me.id }) throw ApiFailure(422, "Unknown player.", "validation", fieldError("player_ids", "Unknown."))
    if (gameIds.isEmpty() || gameIds.any { it !in state.games }) throw ApiFailure(422, "Choose at least one known game.", "validation", fieldError("game_ids", "Required."))
    val startGameId = call.int("start_game_id")
    if (startGameId != null && startGameId !in gameIds) throw ApiFailure(422, "The start game is not in the night.", "validation")
    val title = call.string("title")?.trim().orEmpty().ifEmpty { "Game night" }
    val night = StoredNight(newId(), me.id, title, playerIds, now()).also { it.gameIds += gameIds }
    state.nights[night.id] = night
    val session = startGameId?.let { newSession(night, it, playerIds, call.int("round_limit"), me) }
    return encoded(GameNightCreatePayload(gameNight(night, me), session?.let { started(it) }))
}

// Starts

/**
 * A start sent with an Idempotency-Key is answered 201 with the start contract's headers; the same key again gets
 * the stored answer, marked replayed.
 */
private fun StandInBackend.start(call: Call, create: () -> JsonElement): Reply {
    val key = call.headers["idempotency-key"] ?: return ok(create(), status = 201)
    val issuedAt = key.split('.').getOrNull(1)?.toLongOrNull() ?: throw ApiFailure(400, "Bad idempotency key.", "bad_request")
    val stored = sessionsState.starts[key]
    val data = stored ?: create().also { sessionsState.starts[key] = it }
    return ok(
        data,
        status = 201,
        headers = mapOf(
            "Idempotency-Contract" to "start-v1",
            "Idempotency-Replayed" to (stored != null).toString(),
            "Idempotency-Key-Expires-At" to Instant.ofEpochSecond(issuedAt + 86_400).toString(),
        ),
    )
}

// Sessions

private fun StandInBackend.newSession(night: StoredNight, gameId: Int, playerIds: List<Int>, roundLimit: Int?, me: Account): StoredSession {
    val game = sessionsState.games[gameId] ?: throw ApiFailure(404, "This game does not exist.", "not_found")
    val session = StoredSession(newId(), night.id, game, game.scoreProfile ?: "simple_points", playerIds, now(), roundLimit, me.id)
    sessionsState.sessions[session.id] = session
    syncPlayed(session)
    return session
}

private fun started(session: StoredSession) = StartedSession(
    id = session.id,
    gameId = session.game.id,
    gameName = session.game.name,
    displayName = session.game.displayName,
    sessionCode = "S-${session.id}",
    url = "https://appsite.example/sessions/${session.id}",
)

fun StandInBackend.canSee(session: StoredSession, viewer: Account): Boolean =
    sessionsState.nights[session.nightId]?.let { canSee(it, viewer) } == true

/** A session as the viewer sees it in lists. */
fun StandInBackend.playSession(session: StoredSession, viewer: Account): PlaySession {
    val night = sessionsState.nights.getValue(session.nightId)
    return PlaySession(
        id = session.id,
        gameId = session.game.id,
        gameName = session.game.name,
        displayName = session.game.displayName,
        gameNightId = night.id,
        gameNightTitle = night.title,
        sessionCode = "S-${session.id}",
        startedAt = session.startedAt,
        endedAt = session.endedAt,
        active = session.active && night.active,
        playersCount = session.playerIds.size,
        scoresCount = session.rounds.sumOf { it.scores.size } + session.sheetValues.values.sumOf { it.size },
        viewerRole = if (session.hostAccountId == viewer.id) "leader" else "participant",
        url = "https://appsite.example/sessions/${session.id}",
    )
}

/** The caller's view of a session it may see; 404 otherwise. */
fun StandInBackend.hostedSession(call: Call, sessionId: Int): HostedSession {
    val record = sessionsState.sessions[sessionId]?.takeIf { canSee(it, call.account) }
        ?: throw ApiFailure(404, "This session does not exist.", "not_found")
    return HostedSession(record, call.account)
}

private fun StandInBackend.end(session: StoredSession) {
    session.endedAt = session.endedAt ?: now()
    // Ended by hand without a winner of its own, the best total wins.
    if (session.winnerIds.isEmpty() && session.totals.isNotEmpty() && (session.rounds.isNotEmpty() || session.sheetValues.isNotEmpty())) {
        val direction = ScoreContract.rankingDirection(session.scoreProfile, session.game.scoreMode, session.game.scoreDirection)
        val best = if (direction == ScoreContract.RankingDirection.LowestWins) session.totals.values.min() else session.totals.values.max()
        session.winnerIds = session.totals.filterValues { it == best }.keys.sorted()
    }
    syncPlayed(session)
}

private fun StandInBackend.sessionsCall(call: Call): Reply {
    val me = call.account
    val state = sessionsState
    if (call.method == "GET") {
        val nightId = call.query["game_night_id"]?.toIntOrNull()
        val sessions = state.sessions.values.filter { canSee(it, me) && (nightId == null || it.nightId == nightId) }
            .sortedByDescending { it.startedAt }
        return ok(encoded(SessionsPayload(sessions.map { playSession(it, me) })))
    }
    when (call.string("action")) {
        null -> return start(call) {
            val night = visibleNight(call, call.requiredId("game_night_id"))
            if (!night.active) throw ApiFailure(409, "The night has ended.", "finished")
            val playerIds = call.ids("player_ids").distinct()
            if (playerIds.size < 2 || playerIds.any { it !in night.playerIds }) {
                throw ApiFailure(422, "Choose at least two players of the night.", "validation", fieldError("player_ids", "Invalid."))
            }
            val gameId = call.requiredId("game_id")
            val session = newSession(night, gameId, playerIds, call.int("round_limit"), me)
            if (gameId !in night.gameIds) night.gameIds += gameId
            encoded(SessionStartPayload(started(session)))
        }
        "end" -> {
            val session = hostedSession(call, call.requiredId("id")).record
            if (session.hostAccountId != me.id && session.writerAccountId != me.id) throw ApiFailure(403, "Only the host can end the session.", "forbidden")
            if (session.endedAt != null) throw ApiFailure(409, "The session has ended.", "finished")
            end(session)
            return ok(JsonObject(mapOf("message" to JsonPrimitive("Session ended."))))
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
}

// Session detail

private fun StandInBackend.meta(session: StoredSession): ScoreProfileMeta =
    session.game.scoreProfileMeta ?: ScoreProfileMeta(
        profile = session.scoreProfile,
        requiresWinner = session.scoreProfile == "rummikub",
        requiresFinisher = session.scoreProfile == "skyjo",
        winLimit = when (session.scoreProfile) { "six_nimmt" -> 66; "skyjo" -> 100; "tichu_team_round" -> 1000; "rummikub" -> 500; else -> null },
    )

/** The generic detail of a session for viewer: its rounds or sheet, totals, ranks and winners. */
private fun StandInBackend.genericDetail(session: StoredSession, viewer: Account): SessionDetailPayload {
    val night = sessionsState.nights.getValue(session.nightId)
    val template = sessionsState.sheetTemplates[session.scoreProfile]
    val sheetPlayers = template?.let { sections ->
        val categories = sections.flatMap { it.categories }
        session.playerIds.map { playerId ->
            val values = session.sheetValues[playerId].orEmpty()
            val scores = categories.filter { it.id in values }.associate {
                it.id to ScoreContract.categoryPoints(it.inputKind ?: "points", values.getValue(it.id), it.pointsPerUnit, it.fixedValue)
            }
            ScoreSheetPlayer(playerId, scores, values, mapOf("total" to scores.values.sum()), values.size, categories.size)
        }
    }
    val totals = session.playerIds.associateWith { id ->
        sheetPlayers?.first { it.playerId == id }?.totals?.getValue("total")?.toLong()
            ?: session.rounds.sumOf { round -> round.scores.filter { it.playerId == id }.sumOf { it.points.toLong() } }
    }
    session.totals = totals
    val direction = ScoreContract.rankingDirection(session.scoreProfile, session.game.scoreMode, session.game.scoreDirection)
    val scored = session.rounds.isNotEmpty() || session.sheetValues.isNotEmpty()
    val ranks = totals.mapValues { (_, total) ->
        if (!scored) null else 1 + totals.values.count { if (direction == ScoreContract.RankingDirection.LowestWins) it < total else it > total }
    }
    val hostName = accounts[session.writerAccountId]?.fullName().orEmpty()
    val candidates = (listOf(session.hostAccountId) + session.playerIds.mapNotNull { playersState.players[it]?.linkedUserId })
        .distinct().mapNotNull { accounts[it] }
        .map { account ->
            SessionWriteCandidate(
                userId = account.id,
                playerId = session.playerIds.firstOrNull { playersState.players[it]?.linkedUserId == account.id },
                name = account.fullName(),
                role = if (account.id == session.hostAccountId) "host" else "participant",
                isCurrent = account.id == session.writerAccountId,
            )
        }
    val info = SessionInfo(
        id = session.id,
        gameId = session.game.id,
        gameName = session.game.name,
        displayName = session.game.displayName,
        gameNightId = night.id,
        gameNightTitle = night.title,
        sessionCode = "S-${session.id}",
        startedAt = session.startedAt,
        endedAt = session.endedAt,
        active = session.active && night.active,
        viewerRole = if (session.hostAccountId == viewer.id) "leader" else "participant",
        canWrite = viewer.id == session.writerAccountId,
        writeAccess = SessionWriteAccess(
            currentUserId = session.writerAccountId,
            currentName = hostName,
            currentRole = if (session.writerAccountId == session.hostAccountId) "host" else "scorekeeper",
            canTransfer = viewer.id == session.hostAccountId || viewer.id == session.writerAccountId,
            candidates = candidates,
        ),
        winnerId = session.winnerIds.singleOrNull(),
        winnerIds = session.winnerIds,
        scoreMode = session.game.scoreMode,
        scoreDirection = session.game.scoreDirection,
        scoreProfile = session.scoreProfile,
        winLimit = meta(session).winLimit,
        isTeamGame = "team" in session.game.tags,
        url = "https://appsite.example/sessions/${session.id}",
        playMedium = session.game.playMedium,
    )
    return SessionDetailPayload(
        session = info,
        scoreContract = SessionScoreContract(session.revision, session.scoreProfile),
        scoreProfile = meta(session),
        players = session.playerIds.mapIndexed { seat, id ->
            val player = player(id)
            SessionPlayer(id, player.name, player.email, player.image, player.linkedUserId, seat + 1, totals.getValue(id), ranks[id])
        },
        rounds = session.rounds.mapIndexed { index, round ->
            ScoreRound(round.id, index + 1, round.startedAt, round.starterPlayerId, round.starterPlayerId?.let { player(it).name }, round.scores)
        },
        categorySheet = template?.let { CategoryScoreSheet(session.scoreProfile, it, sheetPlayers.orEmpty()) },
    )
}

/** The detail the caller gets: a registered profile's own, or the generic one. */
fun StandInBackend.sessionDetail(hosted: HostedSession): SessionDetailPayload {
    val base = genericDetail(hosted.record, hosted.viewer)
    val detail = sessionsState.profiles[hosted.scoreProfile]?.detail?.invoke(hosted, base) ?: base
    hosted.record.totals = detail.players.associate { it.id to it.total }
    return detail
}

private fun StandInBackend.sessionDetailCall(call: Call): Reply {
    val hosted = hostedSession(call, call.requiredId("id"))
    val session = hosted.record
    if (call.method == "GET") return ok(encoded(sessionDetail(hosted)))
    val handler = sessionsState.profiles[session.scoreProfile]
    when (call.string("action")) {
        "transfer_host" -> {
            if (call.account.id != session.hostAccountId) throw ApiFailure(403, "Only the host can hand over the session.", "forbidden")
            val candidate = playersState.players[call.requiredId("player_id")]?.takeIf { it.id in session.playerIds }
                ?: throw ApiFailure(404, "This player is not in the session.", "not_found")
            val account = candidate.linkedUserId?.takeIf { it in accounts && it != session.hostAccountId }
                ?: throw ApiFailure(422, "Only a player with an account can host.", "validation", fieldError("player_id", "No account.", candidate.id))
            if (session.writerAccountId == session.hostAccountId) session.writerAccountId = account
            session.hostAccountId = account
        }
        "transfer_writer" -> {
            if (!hosted.canWrite && call.account.id != session.hostAccountId) throw ApiFailure(403, "You do not keep the score.", "forbidden")
            val userId = call.requiredId("user_id")
            val allowed = userId == session.hostAccountId || session.playerIds.any { playersState.players[it]?.linkedUserId == userId }
            if (!allowed || userId !in accounts) throw ApiFailure(422, "This user is not in the session.", "validation", fieldError("user_id", "Not in the session."))
            session.writerAccountId = userId
        }
        else -> if (handler != null) {
            val answer = handler.write(call, hosted, genericDetail(session, hosted.viewer))
            // A handler's game decides the end of its session.
            if (session.endedAt == null) session.finishedByGame = !answer.session.active
            session.winnerIds = answer.session.winnerIds
            session.totals = answer.players.associate { it.id to it.total }
            syncPlayed(session)
            return ok(encoded(answer))
        } else {
            scoreWrite(call, hosted)
        }
    }
    syncPlayed(session)
    return ok(encoded(sessionDetail(hosted)))
}

/** add_round, save_sheet and delete_round of the generic sheet, each against the expected revision. */
private fun StandInBackend.scoreWrite(call: Call, hosted: HostedSession) {
    val session = hosted.record
    if (!hosted.canWrite) throw ApiFailure(403, "You do not keep the score.", "forbidden")
    if (call.string("expected_revision") != session.revision) {
        throw ApiFailure(409, "The scores were changed meanwhile. Load them again.", "revision_conflict")
    }
    val action = call.string("action")
    if (action != "delete_round" && !(session.active && sessionsState.nights.getValue(session.nightId).active)) {
        throw ApiFailure(409, "The session has ended.", "finished")
    }
    when (action) {
        "add_round" -> {
            if (sessionsState.sheetTemplates[session.scoreProfile] != null) throw ApiFailure(422, "This session keeps a score sheet.", "validation")
            val (scores, finished) = try {
                roundScores(call, session)
            } catch (error: IllegalArgumentException) {
                throw ApiFailure(422, "The round breaks the rules of ${session.scoreProfile}.", "invalid_round")
            } catch (error: ArithmeticException) {
                throw ApiFailure(422, "The points are too large.", "invalid_round")
            }
            session.rounds += StoredRound(newId(), call.int("starter_player_id")?.takeIf { it in session.playerIds }, scores, now())
            finished?.let {
                session.finishedByGame = true
                session.winnerIds = it
            }
        }
        "save_sheet" -> {
            val template = sessionsState.sheetTemplates[session.scoreProfile] ?: throw ApiFailure(422, "This session has no score sheet.", "validation")
            val categories = template.flatMap { it.categories }.map { it.id }.toSet()
            val values = call.json["values"] as? JsonObject ?: throw ApiFailure(422, "values are required.", "validation")
            val parsed = values.entries.associate { (player, entries) ->
                val playerId = player.toIntOrNull()?.takeIf { it in session.playerIds } ?: throw ApiFailure(422, "Unknown player.", "validation")
                playerId to (entries as? JsonObject ?: JsonObject(emptyMap())).entries.associate { (category, value) ->
                    val number = (value as? JsonPrimitive)?.intOrNull
                    if (category !in categories || number == null) throw ApiFailure(422, "Invalid value.", "validation", fieldError(category, "Invalid.", playerId))
                    category to number
                }
            }
            session.sheetValues.clear()
            parsed.forEach { (playerId, entries) -> if (entries.isNotEmpty()) session.sheetValues[playerId] = entries.toMutableMap() }
        }
        "delete_round" -> {
            if (!meta(session).supportsUndo) throw ApiFailure(422, "Rounds of this profile cannot be deleted.", "validation")
            // Only the newest round can be taken back; an older one would change totals other rounds built on.
            if (session.rounds.lastOrNull()?.id != call.int("round_id")) throw ApiFailure(409, "Only the newest round can be deleted.", "not_latest")
            session.rounds.removeAt(session.rounds.lastIndex)
            session.finishedByGame = false
            session.winnerIds = emptyList()
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
    session.version += 1
}

private fun Call.numbers(name: String, ids: List<Int>): Map<Int, Int> {
    val raw = json[name] as? JsonObject ?: throw IllegalArgumentException("$name missing")
    return ids.associateWith { id -> requireNotNull((raw[id.toString()] as? JsonPrimitive)?.intOrNull) { "$name of $id" } }
}

/** The round's scores by profile, with the winners when the round ends the game. */
private fun StandInBackend.roundScores(call: Call, session: StoredSession): Pair<List<RoundScore>, List<Int>?> {
    val ids = session.playerIds
    val name = { id: Int -> player(id).name }
    val roundNumber = session.rounds.size + 1
    val before = ids.associateWith { id -> session.rounds.sumOf { round -> round.scores.filter { it.playerId == id }.sumOf { it.points.toLong() } } }
    return when (session.scoreProfile) {
        "wizard" -> {
            val bids = call.numbers("bids", ids)
            val tricks = call.numbers("tricks", ids)
            val result = ScoreContract.wizardResult(before, roundNumber, bids, tricks)
            ids.map { RoundScore(it, name(it), result.roundScores.getValue(it), bid = bids[it], tricks = tricks[it]) } to result.winnerIds.takeIf { result.ended }
        }
        "skyjo" -> {
            val raw = call.numbers("scores", ids)
            val finisher = requireNotNull(call.int("finisher_id"))
            val result = ScoreContract.skyjoResult(before, raw, finisher)
            ids.map { RoundScore(it, name(it), result.adjustedScores.getValue(it), rawPoints = raw[it], isFinisher = it == finisher) } to result.winnerIds.takeIf { result.ended }
        }
        "six_nimmt" -> {
            val points = call.numbers("scores", ids)
            val result = ScoreContract.sixNimmtResult(before.mapValues { it.value.toInt() }, points)
            ids.map { RoundScore(it, name(it), points.getValue(it)) } to result.winnerIds.takeIf { result.ended }
        }
        "rummikub" -> {
            val rest = call.numbers("scores", ids)
            val result = ScoreContract.rummikubResult(before, requireNotNull(call.int("winner_id")), rest)
            ids.map { RoundScore(it, name(it), result.roundScores.getValue(it), rawPoints = rest[it]) } to result.winnerIds.takeIf { result.ended }
        }
        "druids" -> {
            val result = ScoreContract.druidsResult(before.mapValues { it.value.toInt() }, roundNumber, call.numbers("scores", ids), call.int("fifth_domain_player_id"))
            ids.map { RoundScore(it, name(it), result.roundScores.getValue(it)) } to result.winnerIds.takeIf { result.ended }
        }
        "tichu_team_round" -> {
            val calls = (call.json["calls"] as? JsonObject).orEmpty().entries
                .associate { (key, value) -> requireNotNull(key.toIntOrNull()) to (value as JsonPrimitive).content }
            val result = ScoreContract.tichuResult(ids, before, call.string("one_two") ?: "none", requireNotNull(call.int("team_a_card_points")), calls)
            ids.map { RoundScore(it, name(it), result.roundScores.getValue(it)) } to result.winnerIds.takeIf { result.ended }
        }
        "coop_counter" -> {
            val score = requireNotNull(call.int("cooperative_score"))
            ids.map { RoundScore(it, name(it), score) } to null
        }
        else -> {
            val points = call.numbers("scores", ids)
            val totals = ids.associateWith { before.getValue(it) + points.getValue(it) }
            val limit = meta(session).winLimit
            val direction = ScoreContract.rankingDirection(session.scoreProfile, session.game.scoreMode, session.game.scoreDirection)
            val winners = if (limit != null && totals.values.any { it >= limit }) {
                val best = if (direction == ScoreContract.RankingDirection.LowestWins) totals.values.min() else totals.values.max()
                totals.filterValues { it == best }.keys.sorted()
            } else {
                null
            }
            ids.map { RoundScore(it, name(it), points.getValue(it)) } to winners
        }
    }
}

/** Keeps the players area's list of played sessions (player detail) in step with the session. */
private fun StandInBackend.syncPlayed(session: StoredSession) {
    val host = accounts[session.hostAccountId] ?: return
    val played = playersState.playedSessions
    played.removeAll { it.session.id == session.id }
    played += PlayedSession(playSession(session, host), session.playerIds.associateWith { (session.totals[it] ?: 0L).toInt() }, session.winnerIds.toSet())
}

// Award and moments

private fun StandInBackend.award(night: StoredNight, viewer: Account): GameNightAwardPayload {
    val sessions = sessionsState.sessions.values.filter { it.nightId == night.id }
    val wins = night.playerIds.associateWith { id -> sessions.count { id in it.winnerIds } }
    val topWins = wins.values.maxOrNull() ?: 0
    val winners = if (topWins == 0) emptyList() else night.playerIds.filter { wins[it] == topWins }
    val players = night.playerIds.map { player(it) }
    return GameNightAwardPayload(
        night = gameNight(night, viewer),
        players = players.map { GameNightAwardPlayer(it.id, it.name, it.image, it.linkedUserId) },
        games = night.gameIds.mapNotNull { sessionsState.games[it] }.map { GameNightAwardGame(it.id, it.name, it.customName, it.genericName, it.displayName) },
        winners = winners.map { id -> player(id).let { GameNightAwardWinner(it.id, it.name, it.image, topWins) } },
        standings = players.map { it to wins.getValue(it.id) }.map { (player, count) ->
            GameNightAwardStanding(
                id = player.id, playerId = player.id, name = player.name, image = player.image, linkedUserId = player.linkedUserId,
                wins = count, rank = 1 + wins.values.count { it > count }, isCurrentUser = player.linkedUserId == viewer.id,
            )
        },
        viewerRole = if (night.hostAccountId == viewer.id) "leader" else "participant",
        currentPlayerId = night.playerIds.firstOrNull { playersState.players[it]?.linkedUserId == viewer.id },
        winnerNames = winners.joinToString(", ") { player(it).name },
        topWins = topWins,
        sessionsTotal = sessions.size,
        activeSessions = sessions.count { it.active },
        decidedSessions = sessions.count { it.winnerIds.isNotEmpty() },
        participantCount = night.playerIds.size,
    )
}

/** A moment for every decided session, and the night's best single round. */
private fun StandInBackend.moments(night: StoredNight, viewer: Account): GameNightMomentsPayload {
    val sessions = sessionsState.sessions.values.filter { it.nightId == night.id }
    val wins = sessions.filter { it.winnerIds.isNotEmpty() }.map { session ->
        val names = session.winnerIds.joinToString(" & ") { player(it).name }
        GameNightMoment(
            id = "win-${session.id}", type = "win", title = "$names won ${session.game.displayName ?: session.game.name}",
            text = "Best total: ${session.winnerIds.maxOfOrNull { session.totals[it] ?: 0L } ?: 0}", icon = "🏆", tone = "success",
            playerId = session.winnerIds.first(), gameId = session.game.id, sessionId = session.id,
            value = session.winnerIds.maxOfOrNull { session.totals[it] ?: 0L }?.toInt(),
        )
    }
    val best = sessions.flatMap { session -> session.rounds.flatMap { round -> round.scores.map { Triple(session, round, it) } } }
        .maxByOrNull { it.third.points }
    val highlight = best?.let { (session, _, score) ->
        GameNightMoment(
            id = "best-round-${session.id}-${score.playerId}", type = "best_round", title = "Best round: ${score.playerName}",
            text = "${score.points} points in ${session.game.displayName ?: session.game.name}", icon = "⭐", tone = "info",
            playerId = score.playerId, gameId = session.game.id, sessionId = session.id, value = score.points,
        )
    }
    return GameNightMomentsPayload(gameNight(night, viewer), wins + listOfNotNull(highlight), sessions.size)
}

// Teams

private fun StandInBackend.teamsPayload(session: StoredSession, viewer: Account): TeamsPayload {
    val night = sessionsState.nights.getValue(session.nightId)
    val teams = sessionsState.teams.values.filter { it.sessionId == session.id }
    val totals = session.totals
    return TeamsPayload(
        teamSessions = sessionsState.sessions.values.filter { "team" in it.game.tags && canSee(it, viewer) }.map { other ->
            TeamSession(
                other.id, other.game.id, other.nightId, other.game.name, other.game.displayName,
                sessionsState.nights.getValue(other.nightId).title, "S-${other.id}", other.active,
                other.playerIds.size, sessionsState.teams.values.count { it.sessionId == other.id },
            )
        },
        teams = teams.map { team ->
            Team(
                team.id, session.id, team.name, team.color, team.emoji, team.image,
                team.memberIds.sumOf { (totals[it] ?: 0L).toInt() }, team.memberIds.size, team.memberIds.map { player(it) },
            )
        },
        players = session.playerIds.map { player(it) },
        leadership = TeamLeadership(
            canTransfer = night.hostAccountId == viewer.id,
            candidates = session.playerIds.map { player(it) }.filter { it.linkedUserId != null }.map { TeamLeadershipCandidate(it.id, it.name, it.linkedUserId) },
        ),
    )
}

private fun StandInBackend.teamsCall(call: Call): Reply {
    val me = call.account
    val state = sessionsState
    if (call.method == "GET") return ok(encoded(teamsPayload(hostedSession(call, call.requiredId("session_id")).record, me)))
    if (call.contentType.startsWith("multipart/form-data")) {
        val body = call.rawBody.toString(Charsets.ISO_8859_1)
        val teamId = Regex("name=\"team_id\"\r\n\r\n(\\d+)").find(body)?.groupValues?.get(1)?.toIntOrNull()
            ?: throw ApiFailure(422, "team_id is required.", "validation")
        val image = multipartFile(call, "team_image") ?: throw ApiFailure(422, "Please choose an image.", "validation", fieldError("team_image", "Required."))
        val team = state.teams[teamId] ?: throw ApiFailure(404, "This team does not exist.", "not_found")
        val session = hostedSession(call, team.sessionId)
        team.image = upload("uploads/teams/${team.id}-${newId()}.png", image)
        return ok(encoded(teamsPayload(session.record, me)))
    }
    val session = when (call.string("action")) {
        "create" -> {
            val hosted = hostedSession(call, call.requiredId("session_id"))
            if (!hosted.active) throw ApiFailure(409, "The session has ended.", "finished")
            val team = StoredTeam(newId(), hosted.id, call.required("name"), call.string("color") ?: "#f08a4b", call.string("emoji").orEmpty())
            state.teams[team.id] = team
            hosted.record
        }
        "assign" -> {
            val team = state.teams[call.requiredId("team_id")] ?: throw ApiFailure(404, "This team does not exist.", "not_found")
            val hosted = hostedSession(call, team.sessionId)
            val ids = call.ids("player_ids").distinct()
            if (ids.any { it !in hosted.playerIds }) throw ApiFailure(422, "Unknown player.", "validation")
            // A player belongs to one team of the session.
            state.teams.values.filter { it.sessionId == team.sessionId }.forEach { it.memberIds.removeAll(ids.toSet()) }
            team.memberIds.clear()
            team.memberIds += ids
            hosted.record
        }
        else -> throw ApiFailure(400, "Unknown action.", "bad_request")
    }
    return ok(encoded(teamsPayload(session, me)))
}
