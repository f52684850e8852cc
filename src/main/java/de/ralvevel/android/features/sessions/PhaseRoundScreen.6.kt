package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Default number of recent rounds listed.
 */
private const val PHASE_ROUND_RECENT_ROUND_LIMIT = 5

@Composable
private fun PhaseRoundActionRow(
    saving: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draft: PhaseRoundDraft,
    submitting: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    reloadSignal: MutableState<String?>,
    saveResult: MutableState<String?>,
    offlineFlag: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    saveSucceeded: MutableState<Boolean>,
    dirtyFlag: MutableState<Boolean>,
    onDone: () -> Unit,
    persistence: PhaseDraftPersistence,
    resources: Resources,
    gateway: PhaseJournalGateway,
    roundIndex: Int,
) {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Back is blocked during loading, saving and busy work, so the screen is not left
        // mid-operation.
        val actionEnabled = !loading.value && !saving && !busy.value
        // Rebuilt when the draft changes, so the comparison sees the current input and not the one
        // from the first composition.
        val onBack = remember(draft, onDone) {
            {
                handleBackClick(
                    draft = draft,
                    onDone = onDone,
                    backSignal = reloadSignal,
                )
            }
        }
        TextButton(onBack, enabled = actionEnabled) {
            Text(stringResource(R.string.back))
        }
        // Unlike Back, this stays enabled while busy, so a click can still raise the reload
        // confirmation.
        val submitEnabled = !loading.value && !saving
        val onSubmit = remember(
            draft,
            scope,
            persistence,
            submitting,
            saveSucceeded,
            errorMessage,
            resources,
            gateway,
            roundIndex,
            dirtyFlag,
        ) {
            {
                handleSubmitClick(
                    draft = draft,
                    scope = scope,
                    persistence = persistence,
                    resources = resources,
                    gateway = gateway,
                    roundIndex = roundIndex,
                    busy = busy,
                    loading = loading,
                    offlineFlag = offlineFlag,
                    submitting = submitting,
                    saveResult = saveResult,
                    saveSucceeded = saveSucceeded,
                    errorMessage = errorMessage,
                    reloadSignal = reloadSignal,
                    dirtyFlag = dirtyFlag,
                )
            }
        }
        OutlinedButton(onSubmit, enabled = submitEnabled) {
            Text(stringResource(R.string.phase_reload_saved_round))
        }
    }
    Text(
        stringResource(R.string.phase_title),
        style = MaterialTheme.typography.headlineMedium,
    )
    if (loading.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // The message row appears only while a message is set.
    saveResult.value?.let { message ->
        val errorColor = MaterialTheme.colorScheme.error
        // A polite live region lets accessibility services announce a new message without
        // interrupting speech in progress.
        Text(
            message,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = errorColor,
        )
    }
}

// Leaving with unsaved input asks for confirmation instead of closing right away.
private fun handleBackClick(
    draft: PhaseRoundDraft,
    onDone: () -> Unit,
    backSignal: MutableState<String?>,
) {
    // Any difference from a default-constructed draft counts as unsaved input.
    if (draft != PhaseRoundDraft()) {
        backSignal.value = "back"
    } else {
        onDone()
    }
}

// Reloading only starts directly when nothing is pending; otherwise it asks for confirmation.
private fun handleSubmitClick(
    draft: PhaseRoundDraft,
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence,
    resources: Resources,
    gateway: PhaseJournalGateway,
    roundIndex: Int,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    offlineFlag: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    saveResult: MutableState<String?>,
    saveSucceeded: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    reloadSignal: MutableState<String?>,
    dirtyFlag: MutableState<Boolean>,
) {
    // Any draft that differs from a default-constructed one, or a running operation, only raises
    // the "reload" request. The reload itself runs only when the screen is idle and the draft is
    // empty.
    if (busy.value || draft != PhaseRoundDraft()) {
        reloadSignal.value = "reload"
    } else {
        // The submit runs in a coroutine, so the click handler returns at once. Its progress shows
        // through the state holders passed in.
        scope.launch {
            persistence.phaseRoundSubmit(
                resources = resources,
                gateway = gateway,
                roundIndex = roundIndex,
                loading = loading,
                offlineFlag = offlineFlag,
                submitting = submitting,
                saveResult = saveResult,
                saveSucceeded = saveSucceeded,
                busy = busy,
                errorMessage = errorMessage,
                dirtyFlag = dirtyFlag,
            )
        }
    }
}

@Composable
private fun PhaseRoundPrimaryButton(
    dirty: Boolean,
    saving: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draft: PhaseRoundDraft,
    submitting: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    saveResult: MutableState<Boolean>,
    saveSucceeded: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    dirtyFlag: MutableState<Boolean>,
    persistence: PhaseDraftPersistence,
    resources: Resources,
    gateway: PhaseJournalGateway,
) {
    // Saving needs unsaved changes, and is blocked while busy or while a save is already running.
    val enabled = dirty && !busy.value && !saving
    // The save flag is passed by value, so it is a key here; otherwise the lambda would keep a
    // stale value.
    val onClick = remember(
        scope,
        submitting,
        saveSucceeded,
        saving,
        draft,
        resources,
        persistence,
        errorMessage,
        gateway,
        dirtyFlag,
    ) {
        {
            launchPrimaryAction(
                scope = scope,
                saving = saving,
                draft = draft,
                resources = resources,
                persistence = persistence,
                gateway = gateway,
                saveResult = saveResult,
                saveSucceeded = saveSucceeded,
                busy = busy,
                submitting = submitting,
                loading = loading,
                errorMessage = errorMessage,
                dirtyFlag = dirtyFlag,
            )
        }
    }
    Button(onClick, enabled = enabled) {
        Text(stringResource(R.string.save))
    }
}

private fun launchPrimaryAction(
    scope: CoroutineScope,
    saving: Boolean,
    draft: PhaseRoundDraft,
    resources: Resources,
    persistence: PhaseDraftPersistence,
    gateway: PhaseJournalGateway,
    saveResult: MutableState<Boolean>,
    saveSucceeded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    dirtyFlag: MutableState<Boolean>,
) {
    scope.launch {
        persistence.phaseRoundPrimary(
            saving = saving,
            draft = draft,
            resources = resources,
            gateway = gateway,
            saveResult = saveResult,
            saveSucceeded = saveSucceeded,
            dirtyFlag = dirtyFlag,
            busy = busy,
            submitting = submitting,
            loading = loading,
            errorMessage = errorMessage,
        )
    }
}

@Composable
private fun PhaseRoundUndoButton(
    busy: MutableState<Boolean>,
    saving: Boolean,
    reloadSignal: MutableState<String?>,
) {
    val enabled = !busy.value && !saving
    val onUndoClick = remember {
        {
            // This only raises the "undo" request; nothing is undone here.
            reloadSignal.value = "undo"
        }
    }
    OutlinedButton(onUndoClick, enabled = enabled) {
        Text(stringResource(R.string.undo))
    }
}

/**
 * Uses the same layout rule as the score workspace. The defaults assume normal font scale and no
 * assistance mode.
 */
internal fun phaseWorkspaceUsesSupportingPane(
    availableWidthDp: Int,
    fontScale: Float = 1f,
    assistanceMode: Boolean = false,
): Boolean =
    scoreWorkspaceUsesSupportingPane(
        availableWidthDp = availableWidthDp,
        fontScale = fontScale,
        assistanceMode = assistanceMode,
    )

// Indices of the most recent rounds, newest first.
internal fun phaseRecentRoundIndices(
    roundCount: Int,
    limit: Int = PHASE_ROUND_RECENT_ROUND_LIMIT,
): List<Int> {
    // Returns an empty list when there are no rounds or the limit is not positive, so callers
    // never get a negative index.
    if (roundCount <= 0 || limit <= 0) return emptyList()
    // Counts down from the last index and stops at zero, so fewer rounds than the limit yields
    // them all. For example, 7 rounds with limit 5 gives 6, 5, 4, 3, 2, and 3 rounds gives 2, 1,
    // 0.
    val first = (roundCount - 1).downTo(maxOf(0, roundCount - limit))
    return first.toList()
}
