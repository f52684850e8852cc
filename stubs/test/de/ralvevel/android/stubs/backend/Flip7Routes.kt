// Stands in for the backend's Flip 7 profile (flip7_standard_rounds_v1) of api/v1/session_detail.php: it keeps each
// game's rounds, checks the expected revision of every write (add_round, delete_round of the latest round), checks a
// round with the app's own Flip 7 rules and answers with each round's points, the running totals, the standings, the
// finish state at the target of 200 and the winner, all computed from the rounds it holds.
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.Flip7PlayerResult
import de.ralvevel.android.core.model.Flip7RoundDetail
import de.ralvevel.android.core.model.Flip7Standing
import de.ralvevel.android.core.model.Flip7State
import de.ralvevel.android.core.model.RoundScore
import de.ralvevel.android.core.model.ScoreProfileMeta
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionScoreContract
import de.ralvevel.android.core.scoring.Flip7RoundEntry
import de.ralvevel.android.core.scoring.Flip7Ruleset
import de.ralvevel.android.core.scoring.flip7Calculation
import de.ralvevel.android.core.scoring.flip7FinishPreview
import de.ralvevel.android.core.scoring.flip7Rank
import de.ralvevel.android.core.scoring.validationIssues
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One game: its rounds in order, each under the id the backend gave it. */
class Flip7Game(val sessionId: Int) {
    val rounds = mutableListOf<Pair<Int, Flip7RoundEntry>>()
    var version = 1
    val revision: String get() = "flip7-$sessionId-$version"

    /** Each player's total after all rounds held. */
    fun totals(playerIds: List<Int>): Map<Int, Long> = playerIds.associateWith { id ->
        rounds.sumOf { (_, round) -> round.players.filter { it.playerId == id }.sumOf { flip7Calculation(it).points.toLong() } }
    }
}

/** Hands the sessions area's Flip 7 sessions to this game (see SessionsRoutes.kt). */
fun StandInBackend.flip7Routes() {
    sessionsState.profiles[Flip7Ruleset] = SessionProfileHandler(
        detail = { session, base -> flip7Game(session.id).detail(openUnlessEnded(session, base)) },
        write = { call, session, base -> flip7Write(call, flip7Game(session.id), openUnlessEnded(session, base), session.canWrite) },
    )
}

/**
 * [base] with the session open unless it or its night was ended by hand: the game's own finish is computed from its
 * turns or rounds, so that undoing the last one opens a finished game again.
 */
fun StandInBackend.openUnlessEnded(session: HostedSession, base: SessionDetailPayload): SessionDetailPayload =
    base.copy(session = base.session.copy(active = session.record.endedAt == null && sessionsState.nights.getValue(session.record.nightId).active))

/** The game of a session, made empty on first use. */
fun StandInBackend.flip7Game(sessionId: Int): Flip7Game =
    area("flip7-games") { mutableMapOf<Int, Flip7Game>() }.getOrPut(sessionId) { Flip7Game(sessionId) }

/**
 * The detail of a Flip 7 session: [base] (the session and its players as the sessions area keeps them) with the
 * rounds and their points, the totals, standings, finish state, winner and revision. A finished game ends the session.
 */
fun Flip7Game.detail(base: SessionDetailPayload): SessionDetailPayload {
    val ids = base.players.map { it.id }
    val totals = totals(ids)
    val finishState = flip7FinishPreview(totals)
    val ranks = totals.mapValues { (_, total) -> flip7Rank(totals.values.map { it.toInt() }, total.toInt()) }
    val winners = if (finishState == "finished") ids.filter { ranks[it] == 1 } else emptyList()
    val state = Flip7State(Flip7Ruleset, revision, 200, finishState, ids.map { Flip7Standing(it, totals.getValue(it), ranks.getValue(it)) })
    return base.copy(
        session = base.session.copy(
            scoreProfile = Flip7Ruleset,
            active = base.session.active && finishState != "finished",
            winnerId = winners.singleOrNull(),
            winnerIds = winners,
        ),
        scoreContract = SessionScoreContract(revision, Flip7Ruleset),
        scoreProfile = ScoreProfileMeta(profile = Flip7Ruleset, nativeInput = true),
        players = base.players.map { it.copy(total = totals.getValue(it.id), rank = ranks.getValue(it.id)) },
        rounds = rounds.mapIndexed { index, (id, round) ->
            val results = round.players.map { entry ->
                val points = flip7Calculation(entry)
                Flip7PlayerResult(
                    entry.playerId, entry.outcome, entry.numberCards, entry.plusCards, entry.doubleNumbers,
                    points.numberSum, points.multipliedSum, points.modifierSum, points.flip7Bonus, points.points,
                )
            }
            ScoreRound(
                id = id,
                roundNumber = index + 1,
                scores = results.map { result -> RoundScore(result.playerId, base.players.first { it.id == result.playerId }.name, result.points) },
                flip7 = Flip7RoundDetail(Flip7Ruleset, round.roundEndReason, round.flip7PlayerId, results),
            )
        },
        flip7 = state,
    )
}

/**
 * A write of flip7WriteBody's or flip7UndoBody's shape on the game of [base]. [canWrite] is the caller's write access;
 * the answer is the new detail. A round against the rules gets 422 with one field error per player concerned.
 */
fun StandInBackend.flip7Write(call: Call, game: Flip7Game, base: SessionDetailPayload, canWrite: Boolean): SessionDetailPayload {
    if (call.headers["x-ralvevel-request"] != "flip7-rounds-v1") throw ApiFailure(422, "This is not a Flip 7 request.", "validation")
    if (!canWrite) throw ApiFailure(403, "You may not write this session.", "forbidden")
    if (call.string("expected_revision") != game.revision) {
        throw ApiFailure(409, "The game has changed. Reload it.", "revision_conflict")
    }
    when (call.string("action")) {
        "add_round" -> {
            if (!game.detail(base).session.active) throw ApiFailure(409, "The game is finished.", "finished")
            val round = try {
                Json.decodeFromJsonElement(Flip7RoundEntry.serializer(), call.json.getValue("flip7"))
            } catch (error: Exception) {
                throw ApiFailure(422, "flip7 is not a round.", "validation", fieldError("flip7", "Invalid round."))
            }
            val issues = round.validationIssues(base.players.map { it.id })
            if (issues.isNotEmpty()) {
                throw ApiFailure(422, "The round breaks the Flip 7 rules.", "invalid_round", JsonArray(issues.map { issue ->
                    buildJsonObject {
                        put("field", "flip7")
                        put("message", issue.code.name)
                        issue.playerId?.let { put("player_id", it) }
                    }
                }))
            }
            game.rounds += newId() to round
        }
        "delete_round" -> {
            // Only the latest round can be taken back.
            if (game.rounds.lastOrNull()?.first != call.int("round_id")) {
                throw ApiFailure(409, "Only the latest round can be undone.", "not_latest")
            }
            game.rounds.removeAt(game.rounds.lastIndex)
        }
        else -> throw ApiFailure(422, "Unknown action.", "validation")
    }
    game.version += 1
    return game.detail(base)
}
