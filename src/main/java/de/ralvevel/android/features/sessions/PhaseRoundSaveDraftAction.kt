package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.scoring.PhaseRoundDraft

/**
 * Builds the draft-save handler. It shares phaseRoundContentSave with the submit path, and passing
 * submit = false is the only difference. All state holders are handed through, so the save updates
 * the caller's busy, error and revision state.
 */
internal fun phaseRoundSaveDraftAction(
    savingDraft: Boolean,
    draft: PhaseRoundDraft,
    resources: Resources,
    persistence: PhaseDraftPersistence,
    gateway: PhaseJournalGateway,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    busy: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    error: MutableState<String?>,
    revision: MutableState<String?>,
    draftJson: MutableState<String?>,
): suspend () -> Unit = {
    phaseRoundContentSave(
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
        submit = false
    )
}
