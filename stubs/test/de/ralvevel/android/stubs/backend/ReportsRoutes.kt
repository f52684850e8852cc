// Stands in for the backend's reports (More > Reports): statistics, competition and highscore charts, computed from the
// sessions and rounds the sessions area stores (sessionsState) and the players area's names, over the sessions the
// caller may see.
package de.ralvevel.android.stubs.backend

import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One visible session with each player's total: from its rounds, else the totals its detail last answered. */
private class ScoredSession(val record: StoredSession, val totals: Map<Int, Long>) {
    /**
     * Each route builds one ScoredSession per session the caller can see, then folds them through
     * figures into per-player counts in first-seen order, and stats, competition and highscores
     * turn those into JSON without writing anything back to the sessions or players areas. A
     * session whose rounds and sheet are empty and whose totals are all zero counts as unscored.
     * It still counts toward sessions, wins, games and activity, but adds nothing to points, best
     * scores, averages, records or high and low scores. Highscores keep only sessions of the
     * requested game, if one is given.
     */
    val scored: Boolean get() = record.rounds.isNotEmpty() || record.sheetValues.isNotEmpty() || totals.values.any { it != 0L }
}

/** Per-player figures over a list of sessions. */
private class PlayerFigures(val id: Int, val name: String) {
    var sessions = 0
    var wins = 0
    var points = 0L
    var best: Long? = null
    val average: Double get() = if (sessions == 0) 0.0 else points.toDouble() / sessions
}

fun StandInBackend.reportsRoutes() {
    route("api/v1/stats.php") { call -> ok(stats(scoredSessions(call.account))) }
    route("api/v1/competition.php") { call -> ok(competition(scoredSessions(call.account))) }
    route("api/v1/highscores.php") { call ->
        val gameId = call.int("game_id")
        val sessions = scoredSessions(call.account).filter { gameId == null || it.record.game.id == gameId }
        val figures = figures(sessions).filter { it.sessions > 0 }
        val (ranked, values) = when (call.required("metric")) {
            "best_scores" -> figures.filter { it.best != null }.sortedByDescending { it.best }.let { list -> list to list.map { it.best!!.toDouble() } }
            "wins" -> figures.sortedByDescending { it.wins }.let { list -> list to list.map { it.wins.toDouble() } }
            else -> throw ApiFailure(422, "Unknown metric.", "validation", fieldError("metric", "Unknown."))
        }
        ok(buildJsonObject {
            put("type", "bar")
            put("labels", JsonArray(ranked.map { JsonPrimitive(it.name) }))
            put("values", JsonArray(values.map { JsonPrimitive(it) }))
            put("meta", "${sessions.size} sessions")
        })
    }
}

private fun StandInBackend.scoredSessions(viewer: Account): List<ScoredSession> =
    sessionsState.sessions.values.filter { canSee(it, viewer) }.map { session ->
        val fromRounds = session.playerIds.associateWith { id ->
            session.rounds.sumOf { round -> round.scores.filter { it.playerId == id }.sumOf { it.points.toLong() } }
        }
        ScoredSession(session, if (session.rounds.isNotEmpty()) fromRounds else session.totals)
    }

private fun StandInBackend.playerName(id: Int): String = playersState.players[id]?.name ?: "#$id"

private fun StandInBackend.figures(sessions: List<ScoredSession>): List<PlayerFigures> {
    val byId = linkedMapOf<Int, PlayerFigures>()
    sessions.forEach { session ->
        session.record.playerIds.forEach { id ->
            val figures = byId.getOrPut(id) { PlayerFigures(id, playerName(id)) }
            figures.sessions += 1
            if (id in session.record.winnerIds) figures.wins += 1
            session.totals[id]?.takeIf { session.scored }?.let { total ->
                figures.points += total
                figures.best = maxOf(figures.best ?: total, total)
            }
        }
    }
    return byId.values.toList()
}

private fun ScoredSession.scoreCount(): Int =
    record.rounds.sumOf { it.scores.size } + record.sheetValues.values.sumOf { it.size }

/** Sessions per day (UTC), oldest first, the last seven days that had any. */
private fun activity(sessions: List<ScoredSession>): JsonArray =
    JsonArray(sessions.groupBy { Instant.parse(it.record.startedAt).atOffset(ZoneOffset.UTC).toLocalDate() }
        .toSortedMap().entries.toList().takeLast(7)
        .map { (day, list) -> buildJsonObject { put("label", day.toString()); put("value", list.size) } })

private fun StandInBackend.stats(sessions: List<ScoredSession>): JsonObject {
    val scored = sessions.filter { it.scored }
    val allTotals = scored.flatMap { it.totals.values }
    return buildJsonObject {
        put("summary", buildJsonObject {
            put("sessions_total", sessions.size)
            put("games_played", sessions.map { it.record.game.id }.distinct().size)
            put("players_total", sessions.flatMap { it.record.playerIds }.distinct().size)
            put("scores_total", sessions.sumOf { it.scoreCount() })
            put("average_points", if (allTotals.isEmpty()) 0.0 else allTotals.average())
        })
        put("top_games", JsonArray(sessions.groupBy { it.record.game.id }.values
            .sortedByDescending { it.size }.take(5).map { list ->
                val game = list.first().record.game
                val totals = list.filter { it.scored }.flatMap { it.totals.values }
                buildJsonObject {
                    put("id", game.id)
                    put("name", game.name)
                    put("custom_name", game.customName)
                    put("display_name", game.displayName)
                    put("full_display_name", game.fullDisplayName)
                    put("sessions_count", list.size)
                    put("average_points", if (totals.isEmpty()) 0.0 else totals.average())
                }
            }))
        put("top_players", JsonArray(figures(sessions).sortedWith(compareByDescending<PlayerFigures> { it.wins }.thenByDescending { it.points })
            .take(5).map { player ->
                buildJsonObject {
                    put("id", player.id)
                    put("name", player.name)
                    put("sessions_count", player.sessions)
                    put("wins_count", player.wins)
                    put("points_total", player.points)
                    put("average_points", player.average)
                }
            }))
        put("activity", activity(sessions))
        put("recent_results", JsonArray(sessions.sortedByDescending { it.record.startedAt }.take(5).map { session ->
            val record = session.record
            buildJsonObject {
                put("id", record.id)
                put("session_code", "S-${record.id}")
                put("started_at", record.startedAt)
                put("game_name", record.game.name)
                put("custom_name", record.game.customName)
                put("display_name", record.game.displayName)
                put("full_display_name", record.game.fullDisplayName)
                put("game_night_title", sessionsState.nights[record.nightId]?.title.orEmpty())
                put("players_count", record.playerIds.size)
                put("high_score", session.totals.values.maxOrNull()?.takeIf { session.scored })
                put("low_score", session.totals.values.minOrNull()?.takeIf { session.scored })
            }
        }))
    }
}

private fun StandInBackend.competition(sessions: List<ScoredSession>): JsonObject {
    val figures = figures(sessions)
    val winLeaders = figures.filter { it.wins > 0 }.sortedByDescending { it.wins }
    val record = sessions.filter { it.scored }.flatMap { session -> session.totals.map { (id, total) -> Triple(session, id, total) } }
        .maxByOrNull { it.third }
    fun leader(player: PlayerFigures) = buildJsonObject { put("id", player.id); put("name", player.name); put("wins", player.wins) }
    return buildJsonObject {
        put("season_name", "Season ${Instant.now().atOffset(ZoneOffset.UTC).year}")
        put("summary", buildJsonObject {
            put("players", figures.size)
            put("games", sessions.map { it.record.game.id }.distinct().size)
            put("sessions", sessions.size)
            put("decided", sessions.count { it.record.winnerIds.isNotEmpty() })
        })
        winLeaders.firstOrNull()?.let { put("champion", leader(it)) }
        put("challenges", JsonArray(listOfNotNull(record?.let { (session, id, total) ->
            buildJsonObject {
                put("label", "Record")
                put("title", playerName(id))
                put("text", session.record.game.displayName ?: session.record.game.name)
                put("value", total.toString())
            }
        })))
        put("win_leaders", JsonArray(winLeaders.map { leader(it) }))
        put("score_leaders", JsonArray(figures.filter { it.points != 0L }.sortedByDescending { it.points }.map { player ->
            buildJsonObject { put("name", player.name); put("total", player.points) }
        }))
        put("most_played_games", JsonArray(sessions.groupBy { it.record.game.id }.values.sortedByDescending { it.size }.map { list ->
            buildJsonObject { put("id", list.first().record.game.id); put("name", list.first().record.game.name); put("sessions_count", list.size) }
        }))
        put("activity", activity(sessions))
    }
}
