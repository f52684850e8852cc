// Stands in for the backend's Phase 10 journal (api/v1/phase_journal.php): it keeps each session's rounds, checks the
// expected revision of every write and answers with the journal state computed from the rounds it holds.
package de.ralvevel.android.stubs.backend

import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.model.PhaseJournalStatus
import de.ralvevel.android.core.model.PhaseJournalWriteRequest
import de.ralvevel.android.core.model.PhaseJournalWriteResult
import de.ralvevel.android.core.model.PhaseRoundEntry
import de.ralvevel.android.core.scoring.PhaseStandardContract
import kotlinx.serialization.json.Json

/** The journal of one session: its players in seat order and the rounds appended so far. */
class PhaseJournal(val sessionId: Int, val playerIds: List<Int>) {
    val rounds = mutableListOf<PhaseRoundEntry>()
    var version = 1
    val revision: String get() = "phase-$sessionId-$version"
    val state get() = PhaseStandardContract.replay(playerIds, rounds)
}

private val phaseJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

fun StandInBackend.phaseRoutes() {
    route("api/v1/phase_journal.php") { call ->
        val sessionId = call.int("id") ?: throw ApiFailure(422, "id is required.", "validation", fieldError("id", "Required."))
        val session = hostedSession(call, sessionId)
        if (session.scoreProfile != PhaseStandardContract.RULESET) {
            throw ApiFailure(409, "This session does not keep a Phase 10 journal.", "wrong_profile")
        }
        val journal = phaseJournal(sessionId, session.playerIds)
        if (call.method == "GET") {
            return@route ok(phaseJson.encodeToJsonElement(PhaseJournalSnapshot.serializer(), journal.snapshot(session)))
        }
        val request = try {
            phaseJson.decodeFromJsonElement(PhaseJournalWriteRequest.serializer(), call.json)
        } catch (error: Exception) {
            throw ApiFailure(422, "The request is not a journal write.", "validation")
        }
        if (request.id != sessionId) throw ApiFailure(422, "id does not match.", "validation")
        if (!session.canWrite) throw ApiFailure(403, "You may not write this session.", "forbidden")
        if (request.expectedRevision != journal.revision) {
            throw ApiFailure(409, "The journal has changed. Reload it.", "revision_conflict")
        }
        when (request.action) {
            "add_round" -> {
                val round = request.round ?: throw ApiFailure(422, "round is required.", "validation")
                if (!session.active || journal.state.status == PhaseJournalStatus.Finished) {
                    throw ApiFailure(409, "The session is finished.", "finished")
                }
                // The rules of a round are checked by replaying the whole journal with it.
                try {
                    PhaseStandardContract.replay(journal.playerIds, journal.rounds + round)
                } catch (error: IllegalArgumentException) {
                    throw ApiFailure(422, "The round breaks the Phase 10 rules.", "invalid_round")
                } catch (error: IllegalStateException) {
                    throw ApiFailure(422, "The round breaks the Phase 10 rules.", "invalid_round")
                }
                journal.rounds += round
            }
            "delete_round" -> {
                if (journal.rounds.isEmpty()) throw ApiFailure(422, "There is no round to undo.", "no_round")
                journal.rounds.removeAt(journal.rounds.lastIndex)
            }
            else -> throw ApiFailure(422, "Unknown action ${request.action}.", "validation")
        }
        journal.version += 1
        session.setFinished(journal.state.status == PhaseJournalStatus.Finished)
        ok(phaseJson.encodeToJsonElement(PhaseJournalWriteResult.serializer(), PhaseJournalWriteResult(journal.state, journal.revision)))
    }
}

/** The journal of a session, made empty on first use. */
fun StandInBackend.phaseJournal(sessionId: Int, playerIds: List<Int>): PhaseJournal =
    area("phase-journals") { mutableMapOf<Int, PhaseJournal>() }.getOrPut(sessionId) { PhaseJournal(sessionId, playerIds) }

private fun PhaseJournal.snapshot(session: HostedSession) = PhaseJournalSnapshot(
    sessionId = sessionId,
    active = session.active && state.status != PhaseJournalStatus.Finished,
    canWrite = session.canWrite,
    state = state,
    rounds = rounds.toList(),
    revision = revision,
)
