package de.ralvevel.android.core.starts

import de.ralvevel.android.core.api.RalveVelApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Serialized access to the start draft of one scope, checked against the current account. */
class StartDraftHandle(
    val scope: StartScope,
    private val store: StartDraftStore,
    private val account: suspend () -> Int,
    private val send: suspend (StartDraft) -> String,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    suspend fun load(): StartDraft? = locked { verify(); store.load(scope) }

    /** Prepares a new draft for the scope and sends it. */
    suspend fun create(path: String, payload: String): String = locked {
        verify(); transmit(store.prepare(scope, path, payload, now()))
    }

    // A stored response is returned without sending again. Replay happens only when canReplay
    // allows it, and a missing draft throws IllegalStateException.
    suspend fun resume(): String = locked { verify(); val draft = checkNotNull(store.load(scope)); draft.response ?: if (draft.canReplay(now())) transmit(draft) else error("Start cannot be replayed") }

    suspend fun discardAfterReview() = locked { verify(); store.remove(scope) }

    private suspend fun verify() {
        // The draft may only be touched while the same user is signed in.
        check(account() == scope.userId) { "Start account changed" }
    }
    private suspend fun transmit(draft: StartDraft): String = try {
        // The response is saved only after send succeeds.
        send(draft).also { store.save(draft.copy(response = it)) }
    } catch (error: RalveVelApiException) {
        // 400, 409 and contract mismatches mark the draft rejected; 503 delays the next attempt.
        if (error.statusCode == 400 || error.statusCode == 409 || error.errorCode == "start_contract_mismatch") store.save(draft.copy(blocked = true))
        // The clock is in seconds, so now 1000 gives retryAfter 1002.
        if (error.statusCode == 503) store.save(draft.copy(retryAfter = now() + 2))
        throw error
    }

    companion object {
        // Process-wide lock shared by all handles and account lifecycle work.
        private val mutex = Mutex()
        suspend fun <T> withAccountLifecycle(block: suspend () -> T): T =
            withContext(Dispatchers.IO) { mutex.withLock { block() } }
    }
    // Uses the same mutex as withAccountLifecycle, so draft work and account lifecycle work never
    // interleave. Mutex is not reentrant, so calling a handle method inside withAccountLifecycle
    // would suspend forever.
    private suspend fun <T> locked(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }
}
