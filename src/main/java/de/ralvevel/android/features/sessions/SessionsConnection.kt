package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.starts.StartDraftUiState
import de.ralvevel.android.core.starts.StartResult
import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The server of the sessions area, bound to the base URL that was valid when it was opened. */
internal class SessionsConnection(private val api: RalveVelApi, val baseUrl: String) {
    /** Only the active status is filtered by the server; any other value loads every night. */
    suspend fun getGameNights(status: String? = null): List<GameNight> =
        api.gameNights(baseUrl, active = if (status == NightStatus.Active.apiValue) true else null).gameNights

    suspend fun getPlayers(): List<Player> = api.players(baseUrl).players

    suspend fun getGames(): List<Game> = api.games(baseUrl).games

    /**
     * Creates the night through the start draft of the meeting slot and returns it. The draft keeps
     * the answer until the caller has opened the night and discards it.
     */
    suspend fun createGameNight(
        startDraft: StartDraftUiState,
        selectedPlayers: Set<Int>,
        selectedGameList: Set<Int>,
        title: String,
        startGameId: Int?,
    ): GameNight {
        val handle = checkNotNull(startDraft.handle) { "Start draft is not ready" }
        val payload = buildJsonObject {
            put("title", title)
            put("player_ids", JsonArray(selectedPlayers.map { JsonPrimitive(it) }))
            put("game_ids", JsonArray(selectedGameList.map { JsonPrimitive(it) }))
            startGameId?.let { put("start_game_id", it) }
        }.toString()
        val data = handle.create("api/v1/game_nights.php", payload)
        return StartResult(checkNotNull(handle.load()), data).night().gameNight
    }
}

/**
 * Runs block against the configured server; null when the stored address is no http(s) URL, so
 * the caller can ask the user to reconnect in Settings.
 */
internal suspend fun <T> AppSettings.withValidConnection(block: suspend (SessionsConnection) -> T): T? {
    val base = baseUrl()
    val uri = runCatching { URI(base) }.getOrNull()
    if (uri?.scheme?.lowercase() !in setOf("http", "https") || uri?.host.isNullOrBlank()) return null
    return block(SessionsConnection(RalveVelApi.shared, base))
}
