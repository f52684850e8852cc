/*
 * Wraps a PhaseDraftStore bound to one PhaseDraftScope so that draft loads and saves run on the IO
 * dispatcher and never overlap. Both methods take the same mutex before switching threads, so a
 * load started during a save waits for it to finish. Save builds a StoredPhaseDraft from the fixed
 * scope plus the caller's draft, revision and blocked flag.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.PhaseDraftStore
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import de.ralvevel.android.core.scoring.StoredPhaseDraft
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serialized draft persistence: loads and saves run one at a time under a mutex. */
class PhaseDraftPersistence(
    private val store: PhaseDraftStore,
    private val scope: PhaseDraftScope,
) {
    /**
     * Kotlin's Mutex is not reentrant, so calling load or save while already holding this lock
     * would suspend forever.
     */
    private val mutex = Mutex()

    suspend fun load(): StoredPhaseDraft? = mutex.withLock {
        withContext(Dispatchers.IO) { store.load(scope) }
    }

    suspend fun save(
        draft: PhaseRoundDraft,
        revision: String,
        blocked: Boolean,
    ): Path = mutex.withLock {
        // NonCancellable stops cancellation of the caller from interrupting a write that has
        // started, and the lock is held until store.save returns. Load has no such guard and can
        // be cancelled.
        withContext(Dispatchers.IO + NonCancellable) {
            store.save(
                StoredPhaseDraft(
                    scope = scope,
                    draft = draft,
                    revision = revision,
                    blocked = blocked,
                ),
            )
        }
    }
}
