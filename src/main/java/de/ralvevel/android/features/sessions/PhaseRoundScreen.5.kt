package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import de.ralvevel.android.R
import de.ralvevel.android.core.model.PhaseJournalPhase
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.model.PhaseJournalStatus
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the list content of the phase round screen: hints, stored-draft buttons,
// controls, the saved-round summary, standings, score inputs and the saved rounds.
private fun LazyListScope.phaseRoundContentItems(
    screenReaderMode: Boolean,
    storedDraftAvailable: MutableState<Boolean>,
    storedDraftRestored: MutableState<Boolean>,
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    showInputErrors: MutableState<Boolean>,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    snapshotState: MutableState<PhaseJournalSnapshot?>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    draft: PhaseRoundDraft,
    onFinish: () -> Unit,
    confirmDeleteLast: MutableState<Boolean>,
    compact: Boolean,
    playerNames: Map<Int, String>,
) {
    if (screenReaderMode) {
        item { Text(stringResource(R.string.phase_screen_reader_hint)) }
    }
    if (storedDraftAvailable.value) {
        item { Text(stringResource(R.string.phase_stored_draft_notice)) }
    }
    // The load button shows only until a restore succeeds, and the discard button only after it.
    // They never appear together, so the stored draft is either offered for loading or offered for
    // discarding.
    if (storedDraftAvailable.value && !storedDraftRestored.value) {
        item {
            StoredDraftLoadButton(
                scope, persistence, errorMessage, loading, showInputErrors, resources, gateway, sessionId,
                snapshotState, busy, storedDraftRestored, storedDraftAvailable, notice,
            )
        }
    }
    if (storedDraftAvailable.value && storedDraftRestored.value) {
        item {
            StoredDraftDiscardButton(
                scope, persistence, draft, errorMessage, loading, busy, storedDraftAvailable,
            )
        }
    }
    item {
        PhaseRoundControls(
            screenReaderMode, draft, onFinish, scope, persistence, errorMessage, loading, showInputErrors,
            resources, gateway, sessionId, snapshotState, busy, storedDraftAvailable, confirmDeleteLast,
            storedDraftRestored, notice,
        )
    }
    val snapshot = snapshotState.value
    if (snapshot != null) {
        // Only tied players enter scores during a tiebreak; otherwise everybody does.
        val inputPlayerIds = snapshot.state.tiePlayerIds.ifEmpty { snapshot.state.players.keys.toList() }
        // Inputs are locked while a load or save is running, so the draft cannot change under an
        // operation that reads it.
        val canEdit = snapshot.canWrite && !loading.value && !busy.value
        item {
            Text(
                text = pluralStringResource(
                    R.plurals.phase_rounds_saved,
                    snapshot.state.roundCount,
                    snapshot.state.roundCount,
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            if (snapshot.state.status == PhaseJournalStatus.Playoff) {
                Text(stringResource(R.string.phase_playoff_message))
            }
            snapshot.state.winnerId?.let { winnerId ->
                Text(stringResource(R.string.phase_winner, phaseRoundContentName(playerNames, resources, winnerId)))
            }
            // Without write access, the read-only note appears only while the session is active.
            if (!snapshot.canWrite && snapshot.active) {
                Text(stringResource(R.string.phase_read_only_message))
            }
            // A finished session that is still writable gets a hint that corrections are possible.
            if (!snapshot.active && snapshot.canWrite) {
                Text(stringResource(R.string.phase_finished_correction_hint))
            }
        }
        // Compact layouts leave out the standings and the saved-round list.
        if (!compact) {
            val standingPlayerIds = snapshot.state.players.keys.toList()
            // Standings and score inputs both hold one row per player id. The "standing-" and
            // "input-" prefixes keep their keys distinct, because a LazyList throws on duplicate
            // keys.
            items(standingPlayerIds, key = { "standing-$it" }) { playerId ->
                PhaseRoundContentStanding(playerId, snapshot, playerNames, resources)
            }
        }
        // Score inputs and round actions exist only while the session is active. Finished sessions
        // show standings and saved rounds only.
        if (snapshot.active) {
            item { PhaseRoundContentInputHeader() }
            items(inputPlayerIds, key = { "input-$it" }) { playerId ->
                PhaseRoundContentInput(playerId, snapshot, draft, canEdit, showInputErrors, playerNames, resources)
            }
            item {
                PhaseRoundActions(
                    canEdit, screenReaderMode, scope, snapshotState, loading, draft, resources, persistence,
                    errorMessage, gateway, showInputErrors, storedDraftAvailable, busy, notice,
                )
            }
        }
        if (!compact) {
            item { PhaseRoundContentRoundsHeader() }
            // Saved rounds are listed by index without keys, in the order of `snapshot.rounds`.
            items(snapshot.rounds.size) { index ->
                PhaseRoundSummary(index, snapshot.rounds[index], playerNames)
            }
        }
        // Deleting the last round needs at least one saved round and the same conditions as
        // editing.
        if (canEdit && snapshot.rounds.isNotEmpty()) {
            item { PhaseRoundDeleteLast(screenReaderMode, storedDraftAvailable, confirmDeleteLast) }
        }
    }
}

@Composable
private fun StoredDraftLoadButton(
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    showInputErrors: MutableState<Boolean>,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    snapshotState: MutableState<PhaseJournalSnapshot?>,
    busy: MutableState<Boolean>,
    storedDraftRestored: MutableState<Boolean>,
    storedDraftAvailable: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    // Disabled while busy so repeated taps cannot start overlapping loads.
    TextButton(
        onClick = {
            onStoredDraftLoad(
                scope, persistence, resources, gateway, sessionId, busy, storedDraftRestored, errorMessage,
                loading, showInputErrors, storedDraftAvailable, notice, snapshotState,
            )
        },
        enabled = !busy.value,
    ) {
        Text(stringResource(R.string.phase_stored_draft_load))
    }
}

private fun onStoredDraftLoad(
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    busy: MutableState<Boolean>,
    storedDraftRestored: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    showInputErrors: MutableState<Boolean>,
    storedDraftAvailable: MutableState<Boolean>,
    notice: MutableState<String?>,
    snapshotState: MutableState<PhaseJournalSnapshot?>,
) {
    // The load runs in a coroutine, so the click handler returns at once, and state changes arrive
    // through the MutableStates.
    scope.launch {
        loadStoredDraft(
            persistence, resources, gateway, sessionId, busy, storedDraftRestored, errorMessage, loading,
            showInputErrors, storedDraftAvailable, notice, snapshotState,
        )
    }
}

@Composable
private fun StoredDraftDiscardButton(
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence,
    draft: PhaseRoundDraft,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    storedDraftAvailable: MutableState<Boolean>,
) {
    // Disabled while busy, as with the load button, so a discard cannot overlap another operation.
    TextButton(
        onClick = {
            onStoredDraftDiscard(scope, persistence, draft, busy, errorMessage, loading, storedDraftAvailable)
        },
        enabled = !busy.value,
    ) {
        Text(stringResource(R.string.phase_stored_draft_discard))
    }
}

private fun onStoredDraftDiscard(
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence,
    draft: PhaseRoundDraft,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    storedDraftAvailable: MutableState<Boolean>,
) {
    scope.launch {
        discardStoredDraft(persistence, draft, busy, errorMessage, loading, storedDraftAvailable)
    }
}

@Composable
private fun PhaseRoundContentStanding(
    playerId: Int,
    snapshot: PhaseJournalSnapshot,
    playerNames: Map<Int, String>,
    resources: Resources,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = phaseRoundContentName(playerNames, resources, playerId),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = snapshot.state.scores[playerId].orZero().toString(),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun PhaseRoundContentInputHeader() {
    // The heading semantics let screen readers jump straight to the input section.
    Text(
        text = phaseRoundContentInputText(),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun PhaseRoundContentInput(
    playerId: Int,
    snapshot: PhaseJournalSnapshot,
    draft: PhaseRoundDraft,
    canWrite: Boolean,
    showInputErrors: MutableState<Boolean>,
    playerNames: Map<Int, String>,
    resources: Resources,
) {
    // The field shows the draft value for the current phase. Adding a phase needs a branch here,
    // because the `when` must stay exhaustive.
    val value = when (snapshot.state.phase) {
        PhaseJournalPhase.Eliminations -> draft.eliminationDraft(playerId)
        PhaseJournalPhase.Qualifiers -> draft.qualifyingDraft(playerId)
        PhaseJournalPhase.Tiebreak -> draft.tiebreakDraft(playerId)
    }
    PhaseScoreField(
        label = phaseRoundContentName(playerNames, resources, playerId),
        value = value,
        enabled = canWrite,
        onValueChange = { input ->
            draft.update(playerId, input)
            showInputErrors.value = false
        },
    )
}

@Composable
private fun PhaseRoundContentRoundsHeader() {
    Text(
        text = phaseRoundContentRoundsText(),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() },
    )
}
