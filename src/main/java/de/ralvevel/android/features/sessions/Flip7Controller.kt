/*
 * Keeps one Flip7 scoring draft for a session in step with both a local store and the server, and
 * exposes it as Compose state for the UI. load reads the stored record once, validates its
 * snapshot and then refreshes from the gateway. edit, submit, undo, retryStorage and
 * discardAndReload all run under a single mutex and set busy while they work. Changes to record
 * are written back through persist, and the blocked flag marks a draft that must not be edited or
 * sent until the server state is settled. The can* properties are derived from busy, blocked,
 * online, restored and status, so the UI gates follow each step without extra wiring.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.core.model.ApiFieldError
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.flip7Participants
import de.ralvevel.android.core.scoring.Flip7Draft
import de.ralvevel.android.core.scoring.Flip7DraftStore
import de.ralvevel.android.core.scoring.Flip7Ruleset
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredFlip7Draft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Built from the session payload already at hand, so the UI has data before load restores or
 * refreshes anything.
 */
class Flip7Controller(
    initial: SessionDetailPayload,
    private val scope: PhaseDraftScope,
    private val store: Flip7DraftStore,
    private val gateway: Flip7Gateway
) {
    /**
     * Starts as an empty, unblocked draft based on the initial payload's score revision; load may
     * replace it with the stored record for this scope.
     */
    var record by mutableStateOf(StoredFlip7Draft(scope, Flip7Draft(), initial.scoreContract.revision, false, initial))
        private set
    var status by mutableStateOf(Flip7Status.Ready); private set
    var busy by mutableStateOf(false); private set
    var serverMessage by mutableStateOf<String?>(null); private set
    var fieldErrors by mutableStateOf<List<ApiFieldError>>(emptyList()); private set
    var showIssues by mutableStateOf(false); private set
    /**
     * Set only after a gateway load passes validation, and cleared by any failed load, so saving
     * and undo need a recent successful server contact.
     */
    private var online = false
    /**
     * Turns true once the store has been read without error; while it is false, editing,
     * retryStorage and discardAndReload stay closed.
     */
    private var restored = false
    private val mutex = Mutex()
    val ids get() = record.snapshot.flip7Participants.map { it.id }
    val issues get() = record.draft.issues(ids)
    /**
     * Leaving is blocked only while a storage failure sits on a record that was actually restored;
     * a failure on the very first read still lets the user go.
     */
    val canLeave get() = !busy && (status != Flip7Status.StorageError || !restored)
    val canEdit get() = !busy && !record.blocked && record.snapshot.session.active &&
        record.snapshot.session.canWrite && restored && status != Flip7Status.StorageError && status != Flip7Status.Unsupported
    val canAttemptSave get() = canEdit && online
    /**
     * Issues are computed against the current participant ids, so a draft that was valid can
     * become invalid after a refresh changes the player list.
     */
    val canSave get() = canAttemptSave && issues.isEmpty()
    /**
     * Unlike canEdit, undo ignores session.active and the draft content, but it needs at least one
     * recorded round to remove.
     */
    val canUndo get() = !busy && !record.blocked && online && restored && record.snapshot.session.canWrite &&
        record.snapshot.rounds.isNotEmpty() && status != Flip7Status.StorageError && status != Flip7Status.Unsupported

    suspend fun load() = mutex.withLock {
        busy = true
        try {
            if (!restored) {
                try {
                    // A null from the store means nothing was saved for this scope, and the
                    // initial in-memory record is kept.
                    withContext(Dispatchers.IO) { store.load(scope) }?.let { record = it }
                    restored = true
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    status = Flip7Status.StorageError
                    // Returning here leaves restored false, so a later load tries the store read
                    // again.
                    return@withLock
                }
            }
            // The stored snapshot is checked before any network call, so a record of an
            // unsupported shape ends as Unsupported without contacting the server.
            try {
                record.snapshot.validate(scope.sessionId)
            } catch (_: IllegalArgumentException) {
                status = Flip7Status.Unsupported
                return@withLock
            }
            refresh()
        } finally {
            busy = false
        }
    }

    /**
     * Runs with the mutex already held, called from load and write; it never takes the lock
     * itself.
     */
    private suspend fun refresh() {
        try {
            val snapshot = gateway.load()
            try {
                snapshot.validate(scope.sessionId)
            } catch (_: IllegalArgumentException) {
                status = Flip7Status.Unsupported
                online = false
                return
            }
            online = true
            // record.revision is the server revision the draft was built on, which can differ from
            // the snapshot's.
            val revisionChanged = snapshot.scoreContract.revision != record.revision
            val participantChanged = snapshot.flip7Participants.map { it.id } != ids
            // A pending local draft may only follow the server when nothing it was built on has changed.
            val conflict = record.blocked || (record.draft != Flip7Draft() && (revisionChanged || participantChanged)) || !snapshot.session.canWrite
            record = record.copy(
                snapshot = snapshot,
                revision = if (record.draft == Flip7Draft() && !conflict) snapshot.scoreContract.revision else record.revision,
                blocked = conflict
            )
            // Once blocked, a record stays in conflict on every refresh until a successful write
            // or discardAndReload replaces it.
            status = if (conflict) Flip7Status.Conflict else Flip7Status.Ready
            try {
                persist()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                status = Flip7Status.StorageError
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            online = false
            val code = (e as? RalveVelApiException)?.statusCode
            // Auth and not-found answers lock the draft as read-only and persist it blocked, so it
            // is still locked after a restart.
            if (code in listOf(401, 403, 404)) {
                record = record.copy(blocked = true)
                status = Flip7Status.ReadOnly
                try {
                    persist()
                } catch (_: Exception) {
                    status = Flip7Status.StorageError
                }
            } else {
                // Other failures, network included, leave the draft untouched; an already blocked
                // draft shows Checking because its server outcome is unknown.
                status = if (record.blocked) Flip7Status.Checking else Flip7Status.Offline
            }
        }
    }

    suspend fun edit(transform: (Flip7Draft) -> Flip7Draft) = mutex.withLock {
        // Returns without any status change when editing is not allowed.
        if (!canEdit) return@withLock
        busy = true
        try {
            // If persist throws, the in-memory draft has still changed and status becomes
            // StorageError.
            record = record.copy(draft = transform(record.draft))
            persist()
            status = if (online) Flip7Status.Ready else Flip7Status.Offline
            serverMessage = null
            fieldErrors = emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            status = Flip7Status.StorageError
        } finally {
            busy = false
        }
    }

    suspend fun retryStorage() = mutex.withLock {
        if (!restored || busy) return@withLock
        busy = true
        try {
            persist()
            // Only the current record is rewritten; the status is then rebuilt from blocked and
            // online, with no server call.
            status = if (record.blocked) Flip7Status.Conflict else if (online) Flip7Status.Ready else Flip7Status.Offline
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            status = Flip7Status.StorageError
        } finally {
            busy = false
        }
    }

    suspend fun discardAndReload() = mutex.withLock {
        if (busy || !restored) return@withLock
        busy = true
        // Turns true only after the snapshot has loaded and passed validation, so the catch can
        // tell a storage failure (StorageError) from a network or validation failure (Checking).
        var storage = false
        try {
            val snapshot = gateway.load(); snapshot.validate(scope.sessionId); storage = true
            record = StoredFlip7Draft(scope, Flip7Draft(), snapshot.scoreContract.revision, false, snapshot)
            persist(); online = true; showIssues = false; serverMessage = null; fieldErrors = emptyList(); status = Flip7Status.Ready
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            online = false; status = if (storage) Flip7Status.StorageError else Flip7Status.Checking
        } finally {
            busy = false
        }
    }

    suspend fun submit(): Unit = mutex.withLock {
        showIssues = true
        // Issues are always revealed; the draft is written only when canSave holds, and it is
        // marked Invalid only when the user could still fix it.
        if (canSave) write(null) else if (issues.isNotEmpty() && canEdit) status = Flip7Status.Invalid
    }

    suspend fun undo() {
        if (busy) return
        // Read before waiting on the mutex; if another write changed the revision in the meantime,
        // this undo is dropped rather than removing a round the user has not seen.
        val expected = record.revision
        mutex.withLock {
            if (!canUndo || expected != record.revision) return
            // The round with the highest roundNumber is undone; canUndo already requires rounds,
            // so maxBy has an element.
            write(record.snapshot.rounds.maxBy { it.roundNumber }.id)
        }
    }

    private suspend fun write(undoId: Int?) {
        busy = true
        try {
            // The draft stays blocked on disk until the server has answered.
            serverMessage = null; record = record.copy(blocked = true); try { persist() } catch (e: CancellationException) { throw e } catch (_: Exception) { status = Flip7Status.StorageError; return }
            try {
                // Both calls send record.revision as the base the draft was built on.
                val snapshot = if (undoId == null) gateway.append(record.revision, record.draft.entry(ids)) else gateway.undo(record.revision, undoId)
                snapshot.validate(scope.sessionId)
                // A reply that keeps the same revision counts as a failure: check throws
                // IllegalStateException, which takes the generic branch and triggers refresh.
                check(snapshot.scoreContract.revision != record.revision)
                record = StoredFlip7Draft(scope, Flip7Draft(), snapshot.scoreContract.revision, false, snapshot)
                try {
                    persist(); status = if (undoId == null) Flip7Status.Saved else Flip7Status.Undone; showIssues = false
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // The copy on disk is still the blocked pre-write draft, so memory is marked
                    // blocked too, and editing stays closed until retryStorage succeeds.
                    record = record.copy(blocked = true); status = Flip7Status.StorageError
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val code = (e as? RalveVelApiException)?.statusCode
                // 422 means the server rejected the entry, so the draft is unblocked for
                // correction and the server's message and field errors are shown.
                if (code == 422) {
                    record = record.copy(blocked = false); serverMessage = (e as RalveVelApiException).localizedMessage; fieldErrors = (e as RalveVelApiException).fieldErrors; status = Flip7Status.Invalid
                    try { persist() } catch (_: Exception) { status = Flip7Status.StorageError }
                } else {
                    status = Flip7Status.Checking
                    refresh()
                    // refresh sets its own status, and StorageError or Unsupported from it are
                    // kept; otherwise the HTTP code decides, e.g. 409 gives Conflict even when
                    // refresh found none.
                    status = if (status == Flip7Status.StorageError || status == Flip7Status.Unsupported) status else if (code in listOf(401, 403, 404)) Flip7Status.ReadOnly else if (code == 409) Flip7Status.Conflict else Flip7Status.Checking
                }
            }
        } finally {
            busy = false
        }
    }

    /**
     * NonCancellable lets a save that has started run to the end even if the calling coroutine is
     * cancelled.
     */
    private suspend fun persist() = withContext(Dispatchers.IO + NonCancellable) { store.save(record) }

    /**
     * Throws IllegalArgumentException on any mismatch, since require and requireNotNull both throw
     * it; load and refresh map that to Unsupported. There must be 3 to 18 players with distinct
     * ids and one standing each.
     */
    private fun SessionDetailPayload.validate(expectedId: Int) {
        require(session.id == expectedId && session.scoreProfile == Flip7Profile && scoreContract.profile == Flip7Profile)
        val state = requireNotNull(flip7)
        require(state.ruleset == Flip7Ruleset && state.target == 200 && state.revision == scoreContract.revision)
        require(state.finishState in listOf("playing", "tied_at_target", "finished"))
        require(state.standings.size == players.size)
        require(state.standings.map { it.playerId }.toSet() == players.map { it.id }.toSet())
        require(rounds.all { it.flip7?.ruleset == Flip7Ruleset })
        require(scoreContract.revision.isNotBlank())
        require(players.size in 3..18 && players.map { it.id }.distinct().size == players.size)
    }
}
