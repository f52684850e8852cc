/*
 * Keeps one session's console-cup score draft in Compose state, mirrors it to a local draft store
 * and syncs it with the server through the gateway. Until load sets ready, canWrite is false, so
 * edits, corrections and submissions are ignored. The mutex serializes load, flushDraft,
 * correctLatest and mutate, while edit changes the draft directly and only marks it pending for a
 * later flush. A failed storage or server step marks the record blocked, which disables writing;
 * load(discard = true) resets it from the server.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.ralvevel.android.core.model.ConsoleCupProfile
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.ConsoleCupDraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredConsoleCupDraft
import de.ralvevel.android.core.scoring.consoleCupScores
import de.ralvevel.android.core.scoring.supportsConsoleCup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ConsoleCupController(
    initial: SessionDetailPayload,
    private val scope: PhaseDraftScope,
    private val store: ConsoleCupDraftStore,
    private val gateway: ConsoleCupGateway,
) {
    /**
     * Held by every suspending entry point, so a load and a write never interleave their reads and
     * replacements of record.
     */
    private val mutex = Mutex()
    /**
     * Holds the draft entries, the correction target, the server revision the draft was based on,
     * the blocked flag and the latest server snapshot; every change replaces the whole value.
     */
    var record by mutableStateOf(
        StoredConsoleCupDraft(
            scope = scope,
            revision = initial.scoreContract.revision,
            blocked = false,
            snapshot = initial,
        )
    )
        private set
    var busy by mutableStateOf(false)
        private set
    var ready by mutableStateOf(false)
        private set
    var status by mutableStateOf(CupStatus.Ready)
        private set
    /**
     * Set by edit and cleared only once the same record value has been stored.
     */
    var draftPending by mutableStateOf(false)
        private set

    /**
     * Writing needs a finished load, no running operation, an unblocked record, a snapshot that
     * supports the cup and server write permission.
     */
    val canWrite: Boolean get() = ready && !busy && !record.blocked &&
        record.snapshot.supportsConsoleCup() && record.snapshot.session.canWrite
    /**
     * On an ended session, entries are accepted only while a correction of the latest round is
     * open.
     */
    val canEnter: Boolean get() = canWrite && (
        record.snapshot.session.active ||
            record.correctionId != null
        )

    private suspend fun persist(
        next: StoredConsoleCupDraft,
        publish: Boolean = true,
    ): Boolean = try {
        // NonCancellable lets a save that has started run to completion even if the calling
        // coroutine is cancelled.
        withContext(Dispatchers.IO + NonCancellable) { store.save(next) }
        if (publish) record = next
        // If edit changed record during the save, the values differ and draftPending stays true
        // for the newer entries.
        if (record == next) draftPending = false
        true
    } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        record = record.copy(blocked = true)
        status = CupStatus.Storage
        false
    }

    /**
     * A mismatch throws IllegalArgumentException, which the callers' catch blocks handle like any
     * other failure; player ids must match in the same order.
     */
    private fun checked(next: SessionDetailPayload): SessionDetailPayload {
        require(next.session.id == scope.sessionId)
        require(next.session.scoreProfile == ConsoleCupProfile)
        require(next.players.map { it.id } == record.snapshot.players.map { it.id })
        return next
    }

    suspend fun load(discard: Boolean = false): Unit = mutex.withLock {
        busy = true
        try {
            // Only the first load reads the stored draft; later loads start from the record in
            // memory.
            if (!ready) {
                try {
                    withContext(Dispatchers.IO) { store.load(scope) }?.let { loaded ->
                        checked(loaded.snapshot)
                        record = loaded
                    }
                } catch (exception: Exception) {
                    if (exception is CancellationException) throw exception
                    record = record.copy(blocked = true)
                    ready = true
                    status = CupStatus.Storage
                    return@withLock
                }
            }
            try {
                val fresh = checked(gateway.load())
                val hasDraft = record.draft.isNotEmpty() || record.correctionId != null
                // For example, a stored draft based on revision "a" when the server reports "b" is
                // stale, so it is kept but blocked.
                val stale = record.blocked || (
                    hasDraft &&
                        record.revision != fresh.scoreContract.revision
                    )
                // Without a draft, or when discarding, the record is rebuilt from the server and
                // unblocked; otherwise the draft and its old revision stay and only the snapshot
                // is refreshed.
                val next = if (discard || (!hasDraft && !stale)) {
                    record.copy(
                        draft = emptyMap(),
                        correctionId = null,
                        revision = fresh.scoreContract.revision,
                        blocked = false,
                        snapshot = fresh,
                    )
                } else record.copy(
                    blocked = stale,
                    snapshot = fresh,
                )
                if (persist(next)) status =
                    if (next.blocked) CupStatus.Review else CupStatus.Ready
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                status = CupStatus.Offline
                // When the server cannot be reached, the draft stays but is blocked until a later
                // load succeeds; the block is not stored, so that load can lift it.
                record = record.copy(blocked = true)
            }
            ready = true
        } finally {
            busy = false
        }
    }

    fun edit(playerId: Int, raw: String) {
        if (!canEnter || record.snapshot.players.none { it.id == playerId }) return
        record = record.copy(draft = record.draft + (playerId to raw))
        draftPending = true
    }

    suspend fun flushDraft() {
        mutex.withLock {
            // publish = false stores the current value without replacing record, so edits made
            // meanwhile are not overwritten.
            if (draftPending && !record.blocked) persist(record, publish = false)
        }
    }

    suspend fun correctLatest(): Unit = mutex.withLock {
        if (!canWrite) return@withLock
        val round = record.snapshot.rounds.maxByOrNull { it.roundNumber } ?: return@withLock
        busy = true
        try {
            // Points are turned back into text so the round can be edited like typed entries.
            val draft = round.scores.associate { it.playerId to it.points.toString() }
            persist(
                record.copy(
                    draft = draft,
                    correctionId = round.id,
                ),
            )
        } finally {
            busy = false
        }
    }

    suspend fun save() = mutate(if (record.correctionId == null) "add_round" else "update_round")

    suspend fun mutate(action: String) {
        // Checked before taking the lock so repeated taps during a running write are dropped
        // instead of queued.
        if (busy) return
        // If another operation changes the revision while this call waits for the lock, the
        // submission is dropped.
        val submittedRevision = record.revision
        mutex.withLock {
            if (record.revision != submittedRevision || !canWrite) return@withLock
            val pending = record
            val latest = pending.snapshot.rounds.maxByOrNull { it.roundNumber }
            // Adding and ending need an active session, an update must target the latest round,
            // and delete needs at least one round.
            if (
                action == "add_round" && !pending.snapshot.session.active ||
                action == "end" && !pending.snapshot.session.active ||
                action == "update_round" && (
                    pending.correctionId == null ||
                        latest?.id != pending.correctionId
                    ) || action == "delete_round" && latest == null
            ) {
                return@withLock
            }
            val values = if (action == "add_round" || action == "update_round") {
                val order = pending.snapshot.players.map { it.id }
                // Returns null when the draft cannot be turned into scores, which stops the submit
                // with status Invalid.
                consoleCupScores(
                    pending.draft,
                    order,
                    pending.snapshot.scoreProfile.consoleCup!!,
                ) ?: run {
                    status = CupStatus.Invalid
                    return@withLock
                }
            } else null
            val target = when (action) {
                "update_round" -> pending.correctionId
                "delete_round" -> latest?.id
                else -> null
            }
            busy = true
            try {
                // The blocked copy is stored before the network write, so a draft found in the
                // store after an interrupted write comes back blocked rather than ready to submit
                // again.
                val boundary = persist(
                    pending.copy(blocked = true),
                )
                if (!boundary) return@withLock
                val next = checked(
                    gateway.write(pending.revision, action, target, values),
                )
                // A write must produce a new, non-blank revision; otherwise the catch path below
                // treats it as failed.
                require(
                    next.scoreContract.revision.isNotBlank() &&
                        next.scoreContract.revision != pending.revision
                )
                if (action == "update_round") {
                    require(next.rounds.map { it.id } == pending.snapshot.rounds.map { it.id })
                }
                // record here is the blocked copy published by the boundary step; all draft fields
                // are reset from the server result.
                val saved = record.copy(
                    draft = emptyMap(),
                    correctionId = null,
                    revision = next.scoreContract.revision,
                    blocked = false,
                    snapshot = next,
                )
                if (persist(saved)) {
                    status = CupStatus.Saved
                }
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                status = CupStatus.Review
                // The draft is kept so the user can review it against the reloaded server state.
                val intent = record
                try {
                    persist(
                        intent.copy(blocked = true, snapshot = checked(gateway.load())),
                    )
                } catch (reloadFailure: Exception) {
                    // A failed reload is swallowed; record stays blocked from the boundary step
                    // and status stays Review.
                    if (reloadFailure is CancellationException) throw reloadFailure
                }
            } finally {
                busy = false
            }
        }
    }
}
