package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.scoring.PhaseRoundDraft

/**
 * Builds the round-save handler. It shares saveRound with the undo path, and passing undo = false
 * is the only difference. All state holders are handed through, so the save updates
 * the caller's busy, error and revision state.
 */
internal fun phaseRoundSaveDraftAction(
    savingDraft: Boolean,
    draft: PhaseRoundDraft,
    resources: Resources,
    persistence: PhaseDraftPersistence?,
    gateway: PhaseJournalGateway,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    busy: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    error: MutableState<String?>,
    revision: MutableState<String>,
    draftJson: MutableState<String>,
): suspend () -> Unit = {
    saveRound(
        busy = savingDraft,
        draft = draft,
        resources = resources,
        draftStore = persistence,
        gateway = gateway,
        snapshotState = snapshot,
        savingState = busy,
        busyState = blocked,
        lockedState = storageFailed,
        errorState = error,
        revisionState = revision,
        draftState = draftJson,
        undo = false
    )
}
