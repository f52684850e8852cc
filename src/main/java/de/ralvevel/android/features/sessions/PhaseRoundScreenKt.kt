package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.model.PhaseJournalStatus
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import java.util.concurrent.CancellationException

// Stores the draft locally, then appends or undoes a round on the journal and mirrors the
// result into the screen state; failures are reported through the error state.
private suspend fun saveRound(
    busy: Boolean,
    draft: PhaseRoundDraft,
    resources: Resources,
    draftStore: PhaseDraftPersistence?,
    gateway: PhaseJournalGateway,
    snapshotState: MutableState<PhaseJournalSnapshot?>,
    savingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    lockedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    revisionState: MutableState<String>,
    draftState: MutableState<PhaseRoundDraft>,
    undo: Boolean,
) {
    val current = snapshotState.value ?: return
    if (savingState.value || busyState.value || lockedState.value || busy) return
    // Undo is allowed on an inactive journal; appending needs it active.
    if (!current.canWrite || !undo && !current.active) return
    val entry = try {
        // When a tie is recorded, only the tied players take part in the round.
        val playerIds = current.state.tiePlayerIds.ifEmpty { current.state.players.keys.toList() }
        if (undo) {
            null
        } else {
            draft.entry(playerIds)
        }
    } catch (exception: IllegalArgumentException) {
        errorState.value = exception.localizedMessage ?: resources.getString(R.string.phase_check_input_error)
        return
    }
    savingState.value = true
    try {
        var pendingFailure: Exception? = null
        var committed = false
        if (draftStore != null) {
            try {
                draftStore.save(draft, revisionState.value, localOnly = busyState.value)
            } catch (failure: Exception) {
                // Cancellation during the local save is held back, which skips the server call and
                // rethrows it below.
                if (failure is CancellationException) {
                    pendingFailure = failure
                } else {
                    // Any other local save failure locks the screen, and the server is never
                    // called.
                    lockedState.value = true
                    errorState.value = resources.getString(R.string.phase_draft_save_error)
                    return
                }
            }
        }
        if (pendingFailure == null) {
            try {
                val result = if (undo) {
                    gateway.undo(revisionState.value)
                } else {
                    gateway.append(revisionState.value, requireNotNull(entry))
                }
                val active = result.state.status != PhaseJournalStatus.Finished
                // Set as soon as the server answers, so a later failure in this block, such as the
                // local draft save, reports that the server has the round while local storage
                // lags.
                committed = true
                val rounds = if (undo) {
                    current.rounds.dropLast(1)
                } else {
                    current.rounds + requireNotNull(entry)
                }
                snapshotState.value = current.copy(
                    active = active,
                    state = result.state,
                    rounds = rounds,
                    revision = result.revision,
                )
                // Replace the stored draft with an empty one once the server has the round.
                draftStore?.save(PhaseRoundDraft(), result.revision, localOnly = false)
                // The revision advances only after the empty draft is stored, so a failed store
                // keeps the old revision.
                revisionState.value = result.revision
                draftState.value = PhaseRoundDraft()
                errorState.value = null
                return
            } catch (failure: Exception) {
                pendingFailure = failure
            }
        }
        val finalFailure = pendingFailure ?: return
        // Every failure sets busy, which blocks further saves through the guard above.
        busyState.value = true
        when {
            committed -> {
                lockedState.value = true
                errorState.value = resources.getString(R.string.phase_server_saved_local_error)
            }
            finalFailure is CancellationException -> {
                errorState.value = resources.getString(R.string.phase_request_interrupted_error)
                // Rethrown after setting the message, so the coroutine still ends as cancelled.
                throw finalFailure
            }
            else -> {
                val isConflict = finalFailure is RalveVelApiException && finalFailure.statusCode == 409
                errorState.value = if (isConflict) {
                    resources.getString(R.string.phase_conflict_error)
                } else {
                    resources.getString(R.string.phase_save_unconfirmed_error)
                }
            }
        }
    } finally {
        // Runs on every exit, including the early returns and the rethrow.
        savingState.value = false
    }
}
