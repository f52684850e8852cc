package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import java.util.concurrent.CancellationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private fun MutableState<PhaseJournalSnapshot?>.snapshotOrNull(): PhaseJournalSnapshot? = value

private fun MutableState<String>.draftText(): String = value

private fun MutableState<String>.revisionText(): String = value

private var MutableState<Boolean>.blocked: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun MutableState<Boolean>.busy(): Boolean = value

private fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

private val MutableState<String?>.errorOrNull: String?
    get() = value

private fun MutableState<String?>.messageText(): String? = value

private var MutableState<Boolean>.loaded: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.hasError: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Int>.number: Int
    get() = value
    set(value) {
        this.value = value
    }

private fun MutableState<String>.updateDraft(draft: PhaseRoundDraft) {
    setDraftText(Json.encodeToString(draft))
}

private fun playerName(playerNames: Map<Int, String>, resources: Resources, playerId: Int): String =
    playerNames[playerId] ?: resources.getString(R.string.player_fallback, playerId)

private suspend fun loadPhaseRound(
    repository: PhaseDraftPersistence?,
    resources: Resources,
    journal: PhaseJournalGateway,
    sessionId: Int,
    loading: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
    revisionState: MutableState<String>,
    blockedState: MutableState<Boolean>,
    encodedDraft: MutableState<String>,
    errorState: MutableState<Boolean>,
    message: MutableState<String?>,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    reload: Boolean,
) {
    val draftStore = repository
    val phaseJournal = journal
    loading.setBusy(true)
    try {
        // The stored draft is read only once, on the first call that is not a reload.
        if (!loadedState.loaded && !reload) {
            if (draftStore != null) {
                try {
                    draftStore.load()?.let { stored ->
                        revisionState.setRevision(stored.revision)
                        blockedState.blocked = stored.blocked
                        encodedDraft.updateDraft(stored.draft)
                    }
                } catch (cause: Exception) {
                    // Cancellation is rethrown so a cancelled coroutine is not reported as a
                    // failed draft load.
                    if (cause is CancellationException) throw cause
                    errorState.hasError = true
                    message.setMessage(resources.getString(R.string.phase_load_draft_error))
                    // Returning here leaves loaded false, so the next call tries the stored draft
                    // again; finally still clears busy.
                    return@loadPhaseRound
                }
            }
            loadedState.loaded = true
        }
        val loadedSnapshot = phaseJournal.load()
        // A snapshot for another session or without a revision throws here, is caught below as a
        // load error, and is never published.
        require(loadedSnapshot.sessionId == sessionId)
        require(loadedSnapshot.revision.isNotBlank())
        if (reload && draftStore != null) {
            val cleared = PhaseRoundDraft()
            // A reload discards the local draft and persists an empty, unblocked draft at the
            // journal's revision.
            draftStore.save(cleared, loadedSnapshot.revision, blocked = false)
        }
        snapshot.setSnapshot(loadedSnapshot)
        // An untouched draft encodes exactly like an empty PhaseRoundDraft, so comparing encoded
        // strings detects it.
        val primerOnly = Json.encodeToString(PhaseRoundDraft())
        // Adopt the journal's revision when reloading or when no local draft exists yet.
        if (reload || revisionState.revisionText().isBlank() && encodedDraft.draftText() == primerOnly && !blockedState.blocked) {
            revisionState.setRevision(loadedSnapshot.revision)
            encodedDraft.updateDraft(PhaseRoundDraft())
            blockedState.blocked = false
            message.setMessage(null)
        } else if (revisionState.revisionText() != loadedSnapshot.revision) {
            blockedState.blocked = true
            message.setMessage(resources.getString(R.string.phase_changed_error))
        } else if (blockedState.blocked) {
            message.setMessage(resources.getString(R.string.phase_blocked_draft_error))
        }
        loadedState.loaded = true
        errorState.hasError = false
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        // Falls back to the generic error text when the exception has no message.
        message.setMessage(cause.localizedMessage ?: resources.getString(R.string.phase_load_error))
    } finally {
        loading.setBusy(false)
    }
}
