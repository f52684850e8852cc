// Stands in for the backend's games area: the catalogue with its categories, each account's statuses (owned,
// wishlist, hidden) and custom names, the game detail (summary, top players and sessions from the sessions area's
// nights), and game requests with their supporters. The games live in sessionsState.games, so the sessions area's
// starts know them. Every answer is computed from the state below and the request.
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GameCategory
import de.ralvevel.android.core.model.GameCategoryInfo
import de.ralvevel.android.core.model.GameDetailPayload
import de.ralvevel.android.core.model.GameRequest
import de.ralvevel.android.core.model.GameRequestMutationPayload
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.model.GameSummary
import de.ralvevel.android.core.model.GameTopPlayer
import de.ralvevel.android.core.model.GamesPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

class StoredGameRequest(
    val id: Int,
    val name: String,
    val gameType: String?,
    val publisherUrl: String?,
    val reason: String?,
    val playMedium: String?,
) {
    val supporterIds = linkedSetOf<Int>()
}

class GamesState {
    val categories = linkedMapOf<Int, GameCategory>()
    /** account id to (game id to status) */
    val statuses = mutableMapOf<Int, MutableMap<Int, String>>()
    /** account id to (game id to custom name) */
    val customNames = mutableMapOf<Int, MutableMap<Int, String>>()
    val requests = linkedMapOf<Int, StoredGameRequest>()
    val playMedia = linkedMapOf("table" to "At the table", "app" to "In the app")
}

val StandInBackend.gamesState: GamesState get() = area("games") { GamesState() }

private val gamesJson = Json { encodeDefaults = true }

private inline fun <reified T> encoded(value: T): JsonElement = gamesJson.encodeToJsonElement(value)

private val requestNameCharacters = Regex("[\\p{L}\\p{N}]")

/** Test setup: a catalogue game, made known to the sessions area as well. */
fun StandInBackend.addGame(name: String, category: String? = null, supported: Boolean = true, scoreProfile: String = "simple_points"): Game =
    synchronized(this) {
        category?.let { wanted ->
            if (gamesState.categories.values.none { it.name == wanted }) newId().let { gamesState.categories[it] = GameCategory(it, wanted) }
        }
        Game(id = newId(), name = name, category = GameCategoryInfo(name = category), isSupported = supported, scoreProfile = scoreProfile)
            .also { sessionsState.games[it.id] = it }
    }

private val statusLabels = mapOf("owned" to "Im Besitz", "wishlist" to "Wunschliste", "hidden" to "Ausgeblendet")

private fun StandInBackend.view(game: Game, viewer: Account): Game {
    val status = gamesState.statuses[viewer.id]?.get(game.id)
    val customName = gamesState.customNames[viewer.id]?.get(game.id)
    return game.copy(
        status = status,
        statusLabel = status?.let { statusLabels[it] },
        customName = customName,
        displayName = customName ?: game.name,
        activeSessions = sessionsState.sessions.values.count { it.game.id == game.id && it.active && canSee(it, viewer) },
    )
}

private fun StandInBackend.catalogue(viewer: Account, category: String? = null) = GamesPayload(
    categories = gamesState.categories.values.toList(),
    games = sessionsState.games.values.filter { category == null || it.category.name == category }.map { view(it, viewer) },
    playMedia = gamesState.playMedia,
    playMediumAvailable = true,
)

private fun Call.knownGame(): Game = int("game_id")?.let { backend.sessionsState.games[it] }
    ?: throw ApiFailure(404, "This game does not exist.", "not_found")

private fun StandInBackend.requestView(request: StoredGameRequest, viewer: Account) = GameRequest(
    id = request.id,
    name = request.name,
    gameType = request.gameType,
    playMedium = request.playMedium,
    playMediumLabel = request.playMedium?.let { gamesState.playMedia[it] },
    publisherUrl = request.publisherUrl,
    reason = request.reason,
    status = if (request.supporterIds.size > 1) "supported" else "requested",
    statusLabel = if (request.supporterIds.size > 1) "Unterstützt" else "Gewünscht",
    supporters = request.supporterIds.size,
    supportedByMe = viewer.id in request.supporterIds,
)

fun StandInBackend.gamesRoutes() {
    route("api/v1/games.php") { call ->
        val me = call.account
        if (call.method == "GET") return@route ok(encoded(catalogue(me, call.query["category"]?.takeIf { it.isNotBlank() })))
        val game = call.knownGame()
        when (call.string("action")) {
            "status" -> {
                val status = call.string("status")
                if (status != null && status !in statusLabels) {
                    throw ApiFailure(422, "Unknown status.", "validation", fieldError("status", "Invalid."))
                }
                val mine = gamesState.statuses.getOrPut(me.id) { mutableMapOf() }
                if (status == null) mine.remove(game.id) else mine[game.id] = status
            }
            "custom_name" -> {
                val name = call.string("custom_name")?.trim().orEmpty()
                if (name.length > 80) throw ApiFailure(422, "The name is too long.", "validation", fieldError("custom_name", "At most 80 characters."))
                val mine = gamesState.customNames.getOrPut(me.id) { mutableMapOf() }
                if (name.isEmpty()) mine.remove(game.id) else mine[game.id] = name
            }
            else -> throw ApiFailure(400, "Unknown action.", "bad_request")
        }
        ok(encoded(catalogue(me)))
    }
    route("api/v1/game_detail.php") { call ->
        val me = call.account
        val game = call.int("id")?.let { sessionsState.games[it] } ?: throw ApiFailure(404, "This game does not exist.", "not_found")
        val sessions = sessionsState.sessions.values.filter { it.game.id == game.id && canSee(it, me) }
        val players = sessions.flatMap { it.playerIds }
        val topPlayers = players.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(5).map { (id, count) ->
            GameTopPlayer(
                id = id,
                name = playersState.players[id]?.name ?: "#$id",
                sessionsTotal = count,
                winsTotal = sessions.count { id in it.winnerIds },
            )
        }
        ok(encoded(GameDetailPayload(
            game = view(game, me),
            summary = GameSummary(
                sessionsTotal = sessions.size,
                activeSessionsTotal = sessions.count { it.active },
                archivedSessionsTotal = sessions.count { !it.active },
                playersTotal = players.distinct().size,
            ),
            topPlayers = topPlayers,
            sessions = sessions.map { playSession(it, me) },
        )))
    }
    route("api/v1/game_requests.php") { call ->
        val me = call.account
        val state = gamesState
        if (call.method == "GET") {
            return@route ok(encoded(GameRequestsPayload(
                requests = state.requests.values.map { requestView(it, me) },
                statuses = mapOf("requested" to "Gewünscht", "supported" to "Unterstützt"),
                playMedia = state.playMedia,
                playMediumAvailable = true,
            )))
        }
        if (call.string("action") == "withdraw") {
            val request = call.int("request_id")?.let { state.requests[it] } ?: throw ApiFailure(404, "This request does not exist.", "not_found")
            if (!request.supporterIds.remove(me.id)) throw ApiFailure(409, "You do not support this request.", "conflict")
            val removed = request.supporterIds.isEmpty()
            if (removed) state.requests.remove(request.id)
            return@route ok(encoded(GameRequestMutationPayload(
                request = if (removed) null else requestView(request, me), removed = removed, requestId = request.id,
            )))
        }
        val name = call.string("name")?.trim().orEmpty()
        if (name.codePointCount(0, name.length) !in 2..160 || requestNameCharacters.findAll(name).take(2).count() < 2) {
            throw ApiFailure(422, "Enter the game's name.", "validation", fieldError("name", "2 to 160 characters, two letters or digits."))
        }
        val medium = call.string("play_medium")?.trim()?.takeIf { it.isNotEmpty() }
        if (medium != null && medium !in state.playMedia) throw ApiFailure(422, "Unknown play medium.", "validation", fieldError("play_medium", "Invalid."))
        val existing = state.requests.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
        val request = existing ?: StoredGameRequest(
            newId(), name, call.string("game_type")?.trim()?.takeIf { it.isNotEmpty() },
            call.string("publisher_url")?.trim()?.takeIf { it.isNotEmpty() }, call.string("reason")?.trim()?.takeIf { it.isNotEmpty() }, medium,
        ).also { state.requests[it.id] = it }
        val supported = request.supporterIds.add(me.id)
        ok(encoded(GameRequestMutationPayload(
            request = requestView(request, me), created = existing == null, supported = existing != null && supported, requestId = request.id,
        )), status = if (existing == null) 201 else 200)
    }
}
