/*
 * Saves the draft with the current revision and blocked flag, then calls onBack only after the
 * save returns. A failed save keeps the screen open, sets storageFailed and puts a localized
 * message in error.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.scoring.PhaseRoundDraft

import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
internal suspend fun saveAndLeave(
    persistence: PhaseDraftPersistence,
    draft: PhaseRoundDraft,
    onBack: () -> Unit,
    resources: Resources,
    busy: MutableState<Boolean>,
    revision: MutableState<String>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        persistence.save(draft, revision.value, blocked.value)
        onBack()
    } catch (exception: Exception) {
        // Coroutine cancellation is rethrown so it ends the caller instead of being shown as a
        // save error.
        if (exception is CancellationException) throw exception
        storageFailed.value = true
        error.value = resources.getString(R.string.phase_leave_save_error)
    } finally {
        busy.value = false
    }
}
