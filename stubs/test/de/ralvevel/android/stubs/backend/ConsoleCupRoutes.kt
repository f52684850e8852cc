// Stands in for the backend's Console Cup profile of api/v1/session_detail.php: it keeps each cup's races, checks the
// expected revision of every write (add_round, update_round, delete_round, end) and computes the standings, the
// finish state and the winners from the races it holds.
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.ConsoleCupCapabilities
import de.ralvevel.android.core.model.ConsoleCupProfile
import de.ralvevel.android.core.model.ConsoleCupStanding
import de.ralvevel.android.core.model.ConsoleCupState
import de.ralvevel.android.core.model.RoundScore
import de.ralvevel.android.core.model.ScoreProfileMeta
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionScoreContract
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** The cup capabilities the backend announces for the console_race_cup_v1 profile. */
val ConsoleCupStandInCapabilities = ConsoleCupCapabilities(
    profileVersion = 1, minPoints = 0, maxPoints = 9999, minParticipants = 2, maxParticipants = 16, emptyIsZero = false,
    scoreSource = "displayed_per_race_points", sessionUnit = "cup", roundUnit = "race", ranking = "competition_1_1_3",
    participantsFixed = true, correctionMode = "replace_latest_same_id", undoMode = "journal_and_reopen",
    automaticRematch = false, startIdempotent = false, requiresExpectedRevision = true, minRounds = 1, maxRounds = 99,
    roundLimitOptional = true, roundLimitPresets = listOf(4, 8, 12, 24),
)

class CupRace(val id: Int, val scores: Map<Int, Int>)

/** One cup: its races in order, its length (null: open-ended) and how it ended, if it did. */
class ConsoleCup(val sessionId: Int, val roundLimit: Int?) {
    val races = mutableListOf<CupRace>()
    var finishState = "open"
    var version = 1
    val revision: String get() = "cup-$sessionId-$version"
}

/** Hands the sessions of the console_race_cup_v1 profile from the session detail route to the cup. */
fun StandInBackend.consoleCupRoutes() {
    sessionsState.profiles[ConsoleCupProfile] = SessionProfileHandler(
        detail = { session, base -> consoleCup(session.id, session.roundLimit).detail(base, openByHand(session)) },
        write = { call, session, base ->
            consoleCupWrite(call, consoleCup(session.id, session.roundLimit), base, session.canWrite, openByHand(session))
        },
    )
}

/** The cup of a session, made empty on first use with the session's round limit. */
fun StandInBackend.consoleCup(sessionId: Int, roundLimit: Int?): ConsoleCup =
    area("console-cups") { mutableMapOf<Int, ConsoleCup>() }.getOrPut(sessionId) { ConsoleCup(sessionId, roundLimit) }

/** Whether the session is open apart from the cup's own end: not ended by hand, in a night that goes on. */
private fun StandInBackend.openByHand(session: HostedSession): Boolean =
    session.record.endedAt == null && sessionsState.nights[session.record.nightId]?.active == true

/**
 * The detail of a console-cup session: [base] (the session and its players as the sessions area keeps them) with the
 * cup's races, standings, finish state, winners and revision. [open] is whether the session goes on apart from the cup.
 */
fun ConsoleCup.detail(base: SessionDetailPayload, open: Boolean): SessionDetailPayload {
    val totals = base.players.associate { player -> player.id to races.sumOf { (it.scores[player.id] ?: 0).toLong() } }
    // competition_1_1_3: equal totals share a rank, the next rank skips the shared places. No race, no ranks.
    val ranks = totals.mapValues { (_, total) -> if (races.isEmpty()) null else 1 + totals.values.count { it > total } }
    val winners = if (finishState == "completed") base.players.map { it.id }.filter { ranks[it] == 1 } else emptyList()
    val state = ConsoleCupState(
        profileVersion = 1,
        roundLimit = roundLimit,
        finishState = finishState,
        standings = base.players.map { ConsoleCupStanding(it.id, totals.getValue(it.id), ranks[it.id]) },
    )
    return base.copy(
        session = base.session.copy(
            scoreProfile = ConsoleCupProfile,
            playMedium = base.session.playMedium ?: "console",
            active = open && finishState == "open",
            winnerIds = winners,
            winnerId = winners.singleOrNull(),
            consoleCup = state,
        ),
        scoreContract = SessionScoreContract(revision, ConsoleCupProfile),
        scoreProfile = ScoreProfileMeta(profile = ConsoleCupProfile, nativeInput = true, consoleCup = ConsoleCupStandInCapabilities),
        players = base.players.map { it.copy(total = totals.getValue(it.id), rank = ranks[it.id]) },
        rounds = races.mapIndexed { index, race ->
            ScoreRound(
                id = race.id,
                roundNumber = index + 1,
                scores = base.players.map { RoundScore(it.id, it.name, race.scores.getValue(it.id)) },
            )
        },
        consoleCup = state,
    )
}

/**
 * A write of consoleCupRequest's shape on the cup of [base]. [canWrite] is the caller's write access, [openByHand]
 * whether the session goes on apart from the cup; the answer is the new detail. Ending the cup (or completing its
 * races) ends the session, deleting a race reopens it.
 */
fun StandInBackend.consoleCupWrite(
    call: Call,
    cup: ConsoleCup,
    base: SessionDetailPayload,
    canWrite: Boolean,
    openByHand: Boolean,
): SessionDetailPayload {
    val body = call.json
    if (call.int("profile_version") != 1) throw ApiFailure(422, "profile_version must be 1.", "validation")
    if (!canWrite) throw ApiFailure(403, "You may not write this session.", "forbidden")
    if (call.string("expected_revision") != cup.revision) {
        throw ApiFailure(409, "The cup has changed. Reload it.", "revision_conflict")
    }
    if (!openByHand) throw ApiFailure(409, "The session has ended.", "finished")
    val open = cup.finishState == "open"
    val roundId = call.int("round_id")
    val ids = base.players.map { it.id }
    fun scores(): Map<Int, Int> {
        val raw = body["scores"] as? JsonObject ?: throw ApiFailure(422, "scores are required.", "validation")
        val scores = raw.entries.associate { (key, value) ->
            val points = (value as? JsonPrimitive)?.intOrNull
            val id = key.toIntOrNull()
            if (id == null || points == null || points !in 0..ConsoleCupStandInCapabilities.maxPoints!!) {
                throw ApiFailure(422, "Points must be whole numbers from 0 to 9999.", "validation", fieldError("scores", "Invalid points.", id))
            }
            id to points
        }
        if (scores.keys != ids.toSet()) throw ApiFailure(422, "Every player needs points.", "validation")
        return scores
    }
    when (call.string("action")) {
        "add_round" -> {
            if (!open) throw ApiFailure(409, "The cup is finished.", "finished")
            cup.races += CupRace(newId(), scores())
            if (cup.roundLimit != null && cup.races.size >= cup.roundLimit) cup.finishState = "completed"
        }
        "update_round" -> {
            // replace_latest_same_id: only the latest race can be corrected, and it keeps its id.
            val latest = cup.races.lastOrNull()
            if (latest == null || latest.id != roundId) throw ApiFailure(409, "Only the latest race can be corrected.", "not_latest")
            cup.races[cup.races.lastIndex] = CupRace(latest.id, scores())
        }
        "delete_round" -> {
            val latest = cup.races.lastOrNull()
            if (latest == null || latest.id != roundId) throw ApiFailure(409, "Only the latest race can be deleted.", "not_latest")
            cup.races.removeAt(cup.races.lastIndex)
            // journal_and_reopen: deleting a race of a finished cup opens it again.
            cup.finishState = "open"
        }
        "end" -> {
            if (!open) throw ApiFailure(409, "The cup is finished.", "finished")
            cup.finishState = when {
                cup.races.isEmpty() -> "without_scores"
                cup.roundLimit != null && cup.races.size < cup.roundLimit -> "early"
                else -> "completed"
            }
        }
        else -> throw ApiFailure(422, "Unknown action.", "validation")
    }
    cup.version += 1
    return cup.detail(base, openByHand)
}
