/*
 * Routes an action either to an undo save or to a reload of the phase round, and passes one set of
 * Compose states to whichever callee runs. Only the exact string "undo" takes the saveRound path,
 * and every other value reloads. The same state objects go to differently named parameters on each
 * branch: storageFailed is lockedState for saveRound but errorState for loadPhaseRound, and
 * blocked is busyState or blockedState. A change to either callee's parameters must keep both
 * mappings in step.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.scoring.PhaseRoundDraft

@Suppress("LongParameterList", "LongMethod")
internal suspend fun undoOrLoad(
    action: String,
    savingDraft: Boolean,
    draft: PhaseRoundDraft,
    resources: Resources,
    persistence: PhaseDraftPersistence?,
    gateway: PhaseJournalGateway,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    busy: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    error: MutableState<String?>,
    revision: MutableState<String>,
    draftJson: MutableState<String>,
    sessionId: Int,
) {
    // The match is case-sensitive, so "Undo" reloads instead of undoing.
    if (action == "undo") {
        // savingDraft is used only on this path; sessionId is not passed to saveRound.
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
            undo = true,
        )
    } else {
        // reload = true is the only difference from reloadDraft, which passes false: the local draft
        // is discarded and the journal's state adopted.
        loadPhaseRound(
            draftStore = persistence,
            resources = resources,
            phaseJournal = gateway,
            sessionId = sessionId,
            loading = busy,
            loadedState = restored,
            revisionState = revision,
            blockedState = blocked,
            encodedDraft = draftJson,
            errorState = storageFailed,
            message = error,
            snapshot = snapshot,
            reload = true,
        )
    }
}
