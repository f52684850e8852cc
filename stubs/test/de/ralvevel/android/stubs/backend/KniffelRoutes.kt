// Stands in for the backend's Kniffel profile (kniffel_schmidt_49203_standard_v1) of api/v1/session_detail.php: it keeps
// each game's confirmed turns, checks the expected revision of every write (append_kniffel_turn, undo_kniffel_turn),
// scores the turns with the app's own KniffelReducer and answers with the game state computed from the turns it holds.
// A request id that was answered before is answered again as a replay.
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelFinish
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.model.KniffelMutation
import de.ralvevel.android.core.model.KniffelProfile
import de.ralvevel.android.core.model.KniffelState
import de.ralvevel.android.core.model.KniffelTurn
import de.ralvevel.android.core.model.ScoreProfileMeta
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionScoreContract
import de.ralvevel.android.core.scoring.KniffelReducer
import de.ralvevel.android.core.scoring.KniffelViolation
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** One game: its players in seat order and the turns confirmed so far. */
class KniffelGame(val sessionId: Int, val participantIds: List<Long>) {
    var turns: List<KniffelTurn> = emptyList()
    var version = 1
    val revision: String get() = "kniffel-$sessionId-$version"
    val state: KniffelState get() = KniffelReducer.replay(participantIds, turns, revision)
    /** Every answered write by its request id, so that the same request again is a replay. */
    val answered = mutableMapOf<String, KniffelMutation>()
}

/** Hands the sessions area's Kniffel sessions to this game (see SessionsRoutes.kt). */
fun StandInBackend.kniffelRoutes() {
    sessionsState.profiles[KniffelProfile] = SessionProfileHandler(
        detail = { session, base -> kniffelGame(session.id, session.playerIds.map { it.toLong() }).detail(openUnlessEnded(session, base)) },
        write = { call, session, base ->
            kniffelWrite(call, kniffelGame(session.id, session.playerIds.map { it.toLong() }), openUnlessEnded(session, base), session.canWrite)
        },
    )
}

/** The game of a session, made empty on first use with [participantIds] as its seat order. */
fun StandInBackend.kniffelGame(sessionId: Int, participantIds: List<Long>): KniffelGame =
    area("kniffel-games") { mutableMapOf<Int, KniffelGame>() }.getOrPut(sessionId) { KniffelGame(sessionId, participantIds) }

/**
 * The detail of a Kniffel session: [base] (the session and its players as the sessions area keeps them) with the
 * players in seat order, the game state, the revision and the finish; [mutation] answers a write.
 */
fun KniffelGame.detail(base: SessionDetailPayload, mutation: KniffelMutation? = null): SessionDetailPayload {
    val state = state
    val playing = state.finishState == KniffelFinish.playing
    val totals = state.standings.associateBy { it.playerId }
    return base.copy(
        session = base.session.copy(
            scoreProfile = KniffelProfile,
            active = base.session.active && playing,
            winnerId = state.winnerId?.toInt(),
            winnerIds = state.winnerIds.map { it.toInt() },
        ),
        scoreContract = SessionScoreContract(revision, KniffelProfile),
        scoreProfile = ScoreProfileMeta(profile = KniffelProfile, nativeInput = true),
        players = participantIds.map { id ->
            val player = base.players.first { it.id.toLong() == id }
            player.copy(total = totals.getValue(id).total.toLong(), rank = totals.getValue(id).rank)
        },
        rounds = emptyList(),
        categorySheet = null,
        kniffel = state,
        mutation = mutation,
    )
}

/**
 * A write of KniffelRequest's shape on the game of [base]. [canWrite] is the caller's write access; the answer is the
 * new detail with the mutation.
 */
fun StandInBackend.kniffelWrite(call: Call, game: KniffelGame, base: SessionDetailPayload, canWrite: Boolean): SessionDetailPayload {
    if (call.headers["x-ralvevel-request"] != "kniffel-turns-v1" || call.string("profile") != KniffelProfile ||
        call.string("contract_version") != "1.0"
    ) {
        throw ApiFailure(422, "This is not a Kniffel request.", "INVALID_REQUEST")
    }
    if (!canWrite) throw ApiFailure(403, "You may not write this session.", "forbidden")
    val requestId = call.required("request_id")
    val action = call.required("action")
    game.answered[requestId]?.let { earlier ->
        if (earlier.action != action) throw ApiFailure(422, "The request id was used for another action.", "INVALID_REQUEST")
        return game.detail(base, earlier.copy(replayed = true))
    }
    if (call.string("expected_revision") != game.revision) {
        throw ApiFailure(409, "The game has changed. Reload it.", "REVISION_CONFLICT")
    }
    val next = "kniffel-${game.sessionId}-${game.version + 1}"
    val (state, turnId) = try {
        when (action) {
            "append_kniffel_turn" -> {
                if (!base.session.active) throw KniffelViolation("SESSION_FINISHED")
                val dice = (call.json["dice"] as? JsonArray)?.map { (it as? JsonPrimitive)?.intOrNull ?: 0 }
                    ?: throw KniffelViolation("INVALID_REQUEST")
                val category = KniffelCategory.entries.firstOrNull { it.name == call.string("category") }
                    ?: throw KniffelViolation("INVALID_REQUEST")
                val mode = KniffelMode.entries.firstOrNull { it.name == call.string("mode") }
                    ?: throw KniffelViolation("INVALID_REQUEST")
                val playerId = call.int("player_id")?.toLong() ?: throw KniffelViolation("INVALID_REQUEST")
                val turnId = UUID.randomUUID().toString()
                KniffelReducer.append(game.state, playerId, dice, category, mode, turnId, next) to turnId
            }
            "undo_kniffel_turn" -> {
                val turnId = call.required("turn_id")
                KniffelReducer.undo(game.state, turnId, next) to turnId
            }
            else -> throw KniffelViolation("INVALID_REQUEST")
        }
    } catch (violation: KniffelViolation) {
        throw ApiFailure(422, "The turn breaks the Kniffel rules.", violation.code)
    }
    game.turns = state.turns
    game.version += 1
    val mutation = KniffelMutation(requestId, action, turnId, game.revision, replayed = false)
    game.answered[requestId] = mutation
    return game.detail(base, mutation)
}
