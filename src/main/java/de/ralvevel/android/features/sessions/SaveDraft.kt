/*
 * Saves the draft in the background with the current revision and blocked flag while busy is held
 * true, and clears storageFailed once the call returns.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.scoring.PhaseRoundDraft

import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
internal suspend fun saveDraft(
    persistence: PhaseDraftPersistence?,
    draft: PhaseRoundDraft,
    busy: MutableState<Boolean>,
    revision: MutableState<String>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
) {
    busy.value = true
    try {
        // With a null persistence nothing is written, yet storageFailed is still cleared.
        persistence?.save(draft, revision.value, blocked.value)
        storageFailed.value = false
    } catch (exception: Exception) {
        // Failures are ignored here; the previous storage state is kept.
        if (exception is CancellationException) throw exception
    } finally {
        busy.value = false
    }
}
