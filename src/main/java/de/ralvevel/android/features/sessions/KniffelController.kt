/*
 * Keeps one Kniffel session's local turn draft in step with the server: the draft record is saved
 * through a store, and append and undo requests go out through a gateway. Compose-observable
 * fields (record, status, busy, fieldError) drive the can* flags the UI reads. load must run
 * first, because nothing is editable until the store has been read. Each public action takes the
 * mutex. Every write is saved locally as a pending request before it is sent, so an unknown
 * outcome can be retried with the same request id. Server payloads are validated against the scope
 * and the prior state before they replace the record.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.core.api.KniffelRequest
import de.ralvevel.android.core.model.KniffelError
import de.ralvevel.android.core.model.KniffelFinish
import de.ralvevel.android.core.model.KniffelProfile
import de.ralvevel.android.core.model.KniffelState
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.KniffelDraftPersistence
import de.ralvevel.android.core.scoring.KniffelInput
import de.ralvevel.android.core.scoring.KniffelReducer
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredKniffelDraft
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class KniffelController(
    initial: SessionDetailPayload,
    private val scope: PhaseDraftScope,
    private val store: KniffelDraftPersistence,
    private val gateway: KniffelGateway,
) {
    /**
     * Holds everything that is persisted: draft, revision, requestId, pending request, blocked
     * flag and latest snapshot. It is built by fresh(initial) before the init block validates
     * initial, because property initializers run in declaration order.
     */
    var record by mutableStateOf(fresh(initial)); private set
    var status by mutableStateOf(KniffelStatus.Ready); private set
    var busy by mutableStateOf(false); private set
    var fieldError by mutableStateOf<KniffelError?>(null); private set
    private val mutex = Mutex()
    /**
     * Becomes true only once load has read the store (whether or not a record was found), or once
     * discardUnreadableDraft has saved a new record.
     */
    private var restored = false

    val needsFileRecovery: Boolean get() = !restored
    /**
     * Throws if the snapshot lacks kniffel data; validate requires that data for every snapshot
     * this class accepts.
     */
    val state: KniffelState get() = requireNotNull(record.snapshot.kniffel)
    private val writable: Boolean get() = record.snapshot.session.canWrite && record.snapshot.scoreProfile.nativeInput
    /**
     * Every condition must hold. For example, after a 409 the record is blocked, so editing stays
     * off until reviewDraft clears the flag.
     */
    val canEdit: Boolean get() = restored && !busy && !record.blocked && record.pending == null && writable &&
        state.finishState == KniffelFinish.playing && status !in listOf(
        KniffelStatus.StorageError,
        KniffelStatus.Unsupported,
        KniffelStatus.ReadOnly
    )
    /**
     * Unlike canEdit, this does not require a playing finishState, so the last turn of a finished
     * game can still be undone; it needs at least one turn.
     */
    val canUndo: Boolean get() = restored && !busy && writable && record.pending == null && !record.blocked &&
        state.turns.isNotEmpty() && status !in listOf(
        KniffelStatus.StorageError,
        KniffelStatus.Unsupported,
        KniffelStatus.ReadOnly
    )
    val canRetry: Boolean get() = restored && !busy && writable && record.pending != null && status == KniffelStatus.Uncertain
    val canReview: Boolean get() = restored && !busy && writable && record.pending == null && status == KniffelStatus.Conflict
    /**
     * Leaving is refused only when a restored record failed to save; if the store never loaded,
     * the user may still leave.
     */
    val canLeave: Boolean get() = !busy && (status != KniffelStatus.StorageError || !restored)
    /**
     * Runs the reducer on the current draft. Any failed check (a wrong dice count, a null die, a
     * missing player or category, or a reducer rejection) is caught by runCatching and yields
     * null.
     */
    val preview: KniffelState? get() = runCatching {
        val draft = record.draft
        require(draft.dice.size == 5 && draft.dice.all { it != null })
        KniffelReducer.append(
            state,
            requireNotNull(draft.playerId),
            draft.dice.filterNotNull(),
            requireNotNull(draft.category),
            draft.mode,
            record.requestId,
            state.revision
        )
    }.getOrNull()
    val canSubmit: Boolean get() = canEdit && preview != null

    init {
        validate(initial)
    }

    /**
     * Starts an empty draft preset to the next player, with revision, participants and snapshot
     * taken from the snapshot; the remaining StoredKniffelDraft fields keep their defaults.
     */
    private fun fresh(snapshot: SessionDetailPayload): StoredKniffelDraft {
        val kniffel = requireNotNull(snapshot.kniffel)
        return StoredKniffelDraft(
            scope = scope,
            draft = KniffelInput(kniffel.nextTurn?.playerId),
            revision = kniffel.revision,
            participants = kniffel.participantIds,
            snapshot = snapshot
        )
    }

    /**
     * Throws IllegalArgumentException, through require and requireNotNull, when the payload
     * belongs to another session or profile, or contradicts itself.
     */
    private fun validate(snapshot: SessionDetailPayload) {
        require(
            snapshot.session.id == scope.sessionId && snapshot.session.scoreProfile == KniffelProfile &&
                snapshot.scoreContract.profile == KniffelProfile &&
                snapshot.scoreProfile.profile == KniffelProfile
        )
        val kniffel = requireNotNull(snapshot.kniffel)
        require(
            snapshot.scoreContract.revision == kniffel.revision && snapshot.rounds.isEmpty() &&
                snapshot.categorySheet == null
        )
        // List equality, so the players must appear in the same order as the participant ids.
        require(snapshot.players.map { it.id.toLong() } == kniffel.participantIds)
        require(snapshot.session.active == (kniffel.finishState == KniffelFinish.playing))
        require(snapshot.session.winnerId?.toLong() == kniffel.winnerId)
        require(snapshot.session.winnerIds.map { it.toLong() } == kniffel.winnerIds)
        KniffelReducer.validate(kniffel)
    }

    /**
     * NonCancellable lets a save that has started finish even if the calling coroutine is
     * cancelled.
     */
    private suspend fun persist() {
        withContext(Dispatchers.IO + NonCancellable) { store.save(record) }
    }

    /**
     * A storage failure sets StorageError, which turns off canEdit and canUndo and makes later
     * load calls return early. Returns false so callers can stop; cancellation is rethrown
     * untouched.
     */
    private suspend fun persistOrBlock(): Boolean = try {
        persist()
        true
    } catch (failure: Exception) {
        if (failure is CancellationException) throw failure
        status = KniffelStatus.StorageError
        false
    }

    suspend fun load(): Unit = mutex.withLock {
        // Once StorageError is set after a restore, only retryStorage or discardUnreadableDraft
        // can move on.
        if (restored && status == KniffelStatus.StorageError) return
        busy = true
        try {
            if (!restored) {
                try {
                    val loaded = withContext(Dispatchers.IO) { store.load(scope) }
                    // A null result means nothing was stored, so the record built from the initial
                    // payload is kept.
                    if (loaded != null) {
                        validate(loaded.snapshot)
                        require(loaded.participants == loaded.snapshot.kniffel!!.participantIds)
                        // The stored draft must have five dice slots, each null or 1..6, a
                        // non-blank revision of at most 256 characters, and a lower-case
                        // hyphenated UUID as produced by UUID.randomUUID().toString().
                        require(
                            loaded.draft.dice.size == 5 && loaded.draft.dice.all { it == null || it in 1..6 } &&
                                loaded.revision.isNotBlank() && loaded.revision.length <= 256 &&
                                loaded.requestId.matches(
                                    Regex(
                                        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
                                    )
                                )
                        )
                        // A stored pending request must match this session, revision and request
                        // id; body() runs inside the try, so anything it throws counts as
                        // unreadable storage.
                        loaded.pending?.let {
                            require(it.id == scope.sessionId && it.expectedRevision == loaded.revision && it.requestId == loaded.requestId)
                            it.body()
                        }
                        record = loaded
                    }
                    restored = true
                } catch (failure: Exception) {
                    if (failure is CancellationException) throw failure
                    status = KniffelStatus.StorageError
                    return
                }
            }
            // Runs on every load. An IllegalArgumentException means Unsupported; other exceptions
            // propagate, and the finally block still resets busy.
            try {
                validate(record.snapshot)
                require(record.participants == state.participantIds)
                record.pending?.let {
                    require(it.id == scope.sessionId && it.expectedRevision == record.revision && it.requestId == record.requestId)
                    it.body()
                }
            } catch (failure: IllegalArgumentException) {
                status = KniffelStatus.Unsupported
                return
            }
            refresh()
        } finally {
            busy = false
        }
    }

    private suspend fun refresh() {
        try {
            val payload = gateway.load()
            validate(payload)
            val kniffel = checkNotNull(payload.kniffel)
            require(kniffel.participantIds == record.participants)
            // Only dice and category count as a started draft; a chosen player alone does not.
            val clean = record.draft.dice.all { it == null } && record.draft.category == null
            // A started draft made against an older revision has to be reviewed before it can be used.
            val stale = record.blocked || (!clean && kniffel.revision != record.revision)
            // A clean, non-pending, non-stale record is rebuilt from the payload. Otherwise the
            // draft, pending request and revision are kept and only the snapshot is replaced.
            // Example: dice entered against revision "a" while the server reports "b" gives stale,
            // blocked and Conflict.
            record = if (clean && record.pending == null && !stale) fresh(payload) else record.copy(
                snapshot = payload,
                blocked = stale
            )
            // Checked in order, so a read-only session hides any pending or conflict state.
            status = when {
                !writable -> KniffelStatus.ReadOnly
                record.pending != null -> KniffelStatus.Uncertain
                stale -> KniffelStatus.Conflict
                else -> KniffelStatus.Ready
            }
            // The result is ignored because a failed save has already set StorageError.
            persistOrBlock()
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            val apiStatus = (failure as? RalveVelApiException)?.statusCode
            if (apiStatus == 401 || apiStatus == 403 || apiStatus == 404) {
                // Access lost: keep the draft but mark the session as no longer writable.
                record = record.copy(blocked = true, snapshot = record.snapshot.copy(session = record.snapshot.session.copy(canWrite = false)))
                // If this save fails, StorageError remains the status and the status below is
                // skipped.
                if (!persistOrBlock()) return
            }
            status = when {
                // A validation failure wins over every other classification.
                failure is IllegalArgumentException -> KniffelStatus.Unsupported
                apiStatus == 401 || apiStatus == 403 || apiStatus == 404 -> KniffelStatus.ReadOnly
                record.pending != null -> KniffelStatus.Uncertain
                record.blocked -> KniffelStatus.Conflict
                else -> KniffelStatus.Offline
            }
        }
    }

    /**
     * Returns silently when editing is not allowed. Dice are checked only after that guard, so bad
     * input throws only while editing is allowed.
     */
    suspend fun edit(input: KniffelInput): Unit = mutex.withLock {
        if (!canEdit) return
        require(input.dice.size == 5 && input.dice.all { it == null || it in 1..6 })
        busy = true
        try {
            record = record.copy(draft = input)
            fieldError = null
            persistOrBlock()
        } finally {
            busy = false
        }
    }

    /**
     * Rebases a blocked draft onto the server's current revision with a new request id so it can
     * be submitted; the draft itself is kept.
     */
    suspend fun reviewDraft(): Unit = mutex.withLock {
        if (!canReview) return
        busy = true
        try {
            val payload = gateway.load()
            validate(payload)
            val kniffel = checkNotNull(payload.kniffel)
            require(kniffel.participantIds == record.participants)
            record = record.copy(
                revision = kniffel.revision,
                requestId = UUID.randomUUID().toString(),
                blocked = false,
                snapshot = payload
            )
            status = KniffelStatus.Ready
            fieldError = null
            persistOrBlock()
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            // A save failure inside the try does not throw; it leaves StorageError in place
            // instead of Ready.
            status = if (failure is IllegalArgumentException) KniffelStatus.Unsupported else KniffelStatus.Conflict
        } finally {
            busy = false
        }
    }

    /**
     * Goes through edit, so the same guards apply; the category is cleared along with the player
     * switch.
     */
    suspend fun useCurrentPerson() = edit(record.draft.copy(playerId = state.nextTurn?.playerId, category = null))

    /**
     * The pending request reuses record.requestId, so retries of the same draft carry the same id
     * and the server can report them as replayed.
     */
    suspend fun submit(): Unit = mutex.withLock {
        if (!canSubmit) return
        val draft = record.draft
        record = record.copy(
            pending = KniffelRequest(
                id = scope.sessionId,
                requestId = record.requestId,
                expectedRevision = record.revision,
                action = "append_kniffel_turn",
                playerId = draft.playerId,
                dice = draft.dice.filterNotNull(),
                category = draft.category,
                mode = draft.mode
            )
        )
        sendPending()
    }

    /**
     * Targets the last turn with a new request id. It records the current revision and keeps the
     * turn in pendingUndoTurn so it can return to the input.
     */
    suspend fun undo(): Unit = mutex.withLock {
        if (!canUndo) return
        val pending = KniffelRequest(
            id = scope.sessionId,
            requestId = UUID.randomUUID().toString(),
            expectedRevision = state.revision,
            action = "undo_kniffel_turn",
            turnId = state.turns.last().turnId
        )
        record = record.copy(
            revision = pending.expectedRevision,
            requestId = pending.requestId,
            pending = pending,
            pendingUndoTurn = state.turns.last()
        )
        sendPending()
    }

    /**
     * Resends the stored pending request unchanged, including its request id.
     */
    suspend fun retryPending() = mutex.withLock {
        if (canRetry) sendPending()
    }

    /**
     * Retries only the save; on success the status is recomputed as refresh does, without a server
     * fetch.
     */
    suspend fun retryStorage(): Unit = mutex.withLock {
        if (!restored) return
        if (persistOrBlock()) {
            status = when {
                !writable -> KniffelStatus.ReadOnly
                record.pending != null -> KniffelStatus.Uncertain
                record.blocked -> KniffelStatus.Conflict
                else -> KniffelStatus.Ready
            }
        }
    }

    /**
     * Works whether or not the store was ever read, replacing any stored data with a fresh server
     * snapshot; restored is set only if the new record saves.
     */
    suspend fun discardUnreadableDraft(): Unit = mutex.withLock {
        if (busy || status != KniffelStatus.StorageError) return
        busy = true
        try {
            withContext(Dispatchers.IO + NonCancellable) { store.remove(scope) }
            val payload = gateway.load()
            validate(payload)
            record = fresh(payload)
            if (persistOrBlock()) {
                restored = true
                status = if (writable) KniffelStatus.Ready else KniffelStatus.ReadOnly
            }
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            status = KniffelStatus.StorageError
        } finally {
            busy = false
        }
    }

    /**
     * Callers hold the mutex. The pending request is saved before the network call, so an
     * interrupted send can be retried after a restart.
     */
    private suspend fun sendPending() {
        val pending = requireNotNull(record.pending)
        // The state before the write, used to check that a non-replayed response changed exactly
        // one turn.
        val before = state
        busy = true
        try {
            status = KniffelStatus.Uncertain
            if (!persistOrBlock()) return
            // Captured before the write, because the fresh record built below drops
            // pendingUndoTurn.
            val undoTurn = record.pendingUndoTurn?.takeIf {
                pending.action == "undo_kniffel_turn" && it.turnId == pending.turnId
            }
            val payload = gateway.write(pending)
            validate(payload)
            val kniffel = checkNotNull(payload.kniffel)
            require(kniffel.participantIds == record.participants)
            val mutation = requireNotNull(payload.mutation)
            require(
                mutation.requestId == pending.requestId && mutation.action == pending.action && mutation.resultingRevision.isNotBlank() &&
                    mutation.turnId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) &&
                    (pending.action != "undo_kniffel_turn" || mutation.turnId == pending.turnId)
            )
            // A replayed response means the server already applied this request id, and later
            // changes may have followed, so the history checks are skipped.
            if (!mutation.replayed) {
                require(before.revision == pending.expectedRevision)
                require(
                    if (pending.action == "append_kniffel_turn") {
                        // An append must add exactly one turn at the end; an undo must remove
                        // exactly the last one.
                        kniffel.turns.dropLast(1) == before.turns
                    } else {
                        kniffel.turns == before.turns.dropLast(1)
                    }
                )
                if (pending.action == "append_kniffel_turn") kniffel.turns.last().let {
                    require(
                        it.turnId == mutation.turnId && it.playerId == pending.playerId &&
                            it.dice == pending.dice!!.sorted() && it.category == pending.category && it.mode == pending.mode
                    )
                }
            }
            // A fresh mutation must move the revision away from the expected one and report it as
            // resultingRevision.
            require(mutation.replayed || (mutation.resultingRevision == kniffel.revision && kniffel.revision != pending.expectedRevision))
            record = fresh(payload)
            if (undoTurn != null) {
                // Put the undone turn back into the input; it stays blocked unless that player is up next.
                val next = kniffel.nextTurn
                record = record.copy(
                    draft = KniffelInput(undoTurn.playerId, undoTurn.dice, undoTurn.category, undoTurn.mode),
                    blocked = !(next?.playerId == undoTurn.playerId)
                )
            }
            status = when {
                record.blocked -> KniffelStatus.Conflict
                pending.action == "undo_kniffel_turn" -> KniffelStatus.Undone
                else -> KniffelStatus.Saved
            }
            fieldError = null
            persistOrBlock()
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            val apiError = failure as? RalveVelApiException
            fieldError = apiError?.kniffel
            when (apiError?.statusCode) {
                409 -> {
                    // The pending request is dropped and the draft blocked; the refresh runs only
                    // if the save succeeded.
                    record = record.copy(pending = null, blocked = true)
                    status = KniffelStatus.Conflict
                    if (persistOrBlock()) refresh()
                }

                422 -> {
                    // A new request id makes a corrected resubmission a distinct request; the
                    // draft is kept for fixing.
                    record = record.copy(pending = null, requestId = UUID.randomUUID().toString())
                    status = KniffelStatus.Invalid
                    persistOrBlock()
                }

                401, 403, 404 -> {
                    // The pending request is kept, but with canWrite false canRetry stays off.
                    record = record.copy(blocked = true, snapshot = record.snapshot.copy(session = record.snapshot.session.copy(canWrite = false)))
                    status = KniffelStatus.ReadOnly
                    persistOrBlock()
                }

                else -> {
                    // An unknown outcome: the pending request stays so retryPending resends the
                    // same id.
                    status = KniffelStatus.Uncertain
                    persistOrBlock()
                }
            }
        } finally {
            busy = false
        }
    }
}
