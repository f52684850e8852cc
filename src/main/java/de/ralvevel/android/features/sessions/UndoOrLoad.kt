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
    persistence: PhaseDraftPersistence,
    gateway: PhaseJournalGateway,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    busy: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    error: MutableState<String?>,
    revision: MutableState<String?>,
    draftJson: MutableState<String?>,
    sessionId: Int,
) {
    // Only the exact action "undo" takes the save path; any other value loads.
    if (action == "undo") {
        // savingDraft is used only on this path; sessionId is not passed to save.
        save(
            savingDraft = savingDraft,
            draft = draft,
            resources = resources,
            persistence = persistence,
            gateway = gateway,
            snapshot = snapshot,
            busy = busy,
            blocked = blocked,
            storageFailed = storageFailed,
            error = error,
            revision = revision,
            draftJson = draftJson,
            undoing = true,
        )
    } else {
        // keepDraft = true is the only difference from reloadDraft, which calls load with false.
        load(
            persistence = persistence,
            resources = resources,
            gateway = gateway,
            sessionId = sessionId,
            busy = busy,
            restored = restored,
            revision = revision,
            blocked = blocked,
            draftJson = draftJson,
            storageFailed = storageFailed,
            error = error,
            snapshot = snapshot,
            keepDraft = true,
        )
    }
}
