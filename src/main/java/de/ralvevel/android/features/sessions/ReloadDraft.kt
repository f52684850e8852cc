package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PhaseJournalSnapshot

@Suppress("LongParameterList")
internal suspend fun reloadDraft(
    persistence: PhaseDraftPersistence?,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    busy: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    revision: MutableState<String>,
    blocked: MutableState<Boolean>,
    draftJson: MutableState<String>,
    storageFailed: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<PhaseJournalSnapshot?>,
) {
    // Arguments are positional, and several share the type MutableState<Boolean> or
    // MutableState<String>, so a reordering against loadPhaseRound's parameters would still
    // compile and swap states. reload = false reads the stored draft again if it was not read yet.
    loadPhaseRound(
        persistence, resources, gateway, sessionId, busy, restored,
        revision, blocked, draftJson, storageFailed, error, snapshot, reload = false,
    )
}
