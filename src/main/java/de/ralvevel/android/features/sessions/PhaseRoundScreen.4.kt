package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import de.ralvevel.android.shared.LocalAssistanceMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Opens the "back" confirmation unless one of the lock states is set or confirmation is skipped.
private fun requestPhaseRoundBack(
    skipConfirm: Boolean,
    firstLock: MutableState<Boolean>,
    secondLock: MutableState<Boolean>,
    pendingAction: MutableState<String?>,
) =
    if (!phaseRoundContentLambda13(firstLock) &&
        !skipConfirm &&
        !phaseRoundContentLambda25(secondLock)
    ) {
        // The "back" string must match the "back" branches in the confirm title, message and
        // button exactly.
        phaseRoundContentLambda20(pendingAction,"back")
    } else Unit

/**
 * Any action other than "undo" or "back" falls back to the discard wording.
 */
@Composable
private fun PhaseConfirmTitle(
    action: String,
    persistence: PhaseDraftPersistence?,
) =
    Text( stringResource( when (action) {
            "undo" -> R.string.phase_undo_title
            "back" -> if (persistence != null) {
                // With persistence, "back" uses the leave wording; the message below branches the
                // same way and the two must stay in sync.
                R.string.phase_leave_title
            } else {
                R.string.phase_discard_title
            }
            else -> R.string.phase_discard_title
        })
    )

@Composable
private fun PhaseConfirmMessage(
    action: String,
    persistence: PhaseDraftPersistence?,
) =
    Text( stringResource( when (action) {
            "undo" -> R.string.phase_undo_message
            "back" -> if (persistence != null) {
                R.string.phase_leave_message
            } else {
                R.string.phase_discard_message
            }
            else -> R.string.phase_discard_message
        })
    )

/**
 * Only "back" takes the persist or leave path; "undo" and every other action go through submit.
 */
@Composable
private fun PhaseConfirmButton(
    action: String,
    persistence: PhaseDraftPersistence?,
    onLeave: () -> Unit,
    scope: CoroutineScope,
    draft: PhaseRoundDraft,
    dirty: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    resources: Resources,
    busy: MutableState<Boolean>,
    skipConfirm: Boolean,
    gateway: PhaseJournalGateway,
    finished: MutableState<Boolean>,
    roundNumber: Int,
    message: MutableState<String?>,
    showDiscard: MutableState<Boolean>,
    showLeave: MutableState<Boolean>,
    showUndo: MutableState<Boolean>,
    showError: MutableState<Boolean>,
) =
    TextButton(onClick = {
        phaseRoundContentLambda20(message,null)
        // Leaving without persistence exits directly; otherwise the draft is saved or the action submitted.
        if (action == "back") {
            if (persistence == null) {
               // Without persistence this exits synchronously, with no coroutine launched.
               onLeave()
            } else {
                // Persisting runs in a coroutine so the click handler returns at once; the flags
                // passed in are updated from there.
                scope.launch {
                    phaseRoundContentPersist(
                        persistence,
                        draft,
                        onLeave,
                        resources,
                        showDiscard,
                        dirty,
                        saving,
                        showLeave,
                        showUndo
                    )
                }
            }
        } else {
            scope.launch {
                // The round number and skipConfirm are captured at click time, so later changes do
                // not affect this submit.
                phaseRoundContentSubmit(
                    action,
                    skipConfirm,
                    draft,
                    resources,
                    persistence,
                    gateway,
                    busy,
                    showDiscard,
                    saving,
                    showLeave,
                    showUndo,
                    dirty,
                    finished,
                    roundNumber,
                    showError
                )
            }
        }
    }) {
        // The platform's standard OK and Cancel strings are used rather than app strings.
        Text(stringResource(android.R.string.ok))
    }

@Composable
private fun PhaseDismissButton(message: MutableState<String?>) =
    TextButton(onClick = {
        phaseRoundContentLambda20(message,null)
    }) {
        Text(stringResource(android.R.string.cancel))
    }

@Composable
private fun BoxWithConstraintsScope.PhaseRoundWorkspace(
    snapshotState: MutableState<PhaseJournalSnapshot?>,
    skipConfirm: Boolean,
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence?,
    saving: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    resources: Resources,
    gateway: PhaseJournalGateway,
    roundNumber: Int,
    draft: PhaseRoundDraft,
    onLeave: () -> Unit,
    playerNames: Map<Int, String>,
    message: MutableState<String?>,
    showDiscard: MutableState<Boolean>,
    showLeave: MutableState<Boolean>,
    showUndo: MutableState<Boolean>,
    showError: MutableState<Boolean>,
) =
    run {
        // The context pane is only considered for an active, writable journal.
        val supportingPane =
            if (phaseRoundContentLambda1(snapshotState)?.let { snapshot ->
                    snapshot.active &&
                        (phaseRoundContentLambda1(snapshotState)?.canWrite ?: false)
                } ?: false
            ) {
                // maxWidth is in dp and is rounded to a whole number, so 599.6 dp is passed as
                // 600.
                val availableWidthDp = maxWidth.value.roundToInt()
                val fontScale = LocalDensity.current.fontScale
                // Width, font scale and assistance mode all feed this decision, so a change in any
                // of them recomposes and can show or hide the pane.
                phaseWorkspaceUsesSupportingPane( availableWidthDp, fontScale, LocalAssistanceMode.current)
            } else false
        Row(modifier = Modifier.fillMaxSize()) {
            // With the context pane the list gets 0.62 of the row and the pane 0.38, so the two
            // weights sum to 1; without it the list takes the full width.
            LazyColumn(
                modifier = Modifier.testTag( tag = "phase-round-list").weight( weight = if (supportingPane) 0.62F else 1F).fillMaxHeight().imePadding().padding( all = 16.dp),
                verticalArrangement = Arrangement.spacedBy( space = 16.dp),
                content = {
                    phaseRoundContentLambda40Items(
                        skipConfirm,
                        message,
                        showDiscard,
                        scope,
                        persistence,
                        saving,
                        busy,
                        finished,
                        resources,
                        gateway,
                        roundNumber,
                        snapshotState,
                        showLeave,
                        showUndo,
                        draft,
                        onLeave,
                        showError,
                        supportingPane,
                        playerNames,
                        this
                    )
                }
            )
            // Gated on the same supportingPane flag that shrank the list, so the divider and pane
            // appear exactly when the list's weight is 0.62.
            phaseRoundContentLambda1(snapshotState)?.takeIf { supportingPane }?.let { snapshot ->
                VerticalDivider(modifier = Modifier.fillMaxHeight())
                PhaseWorkspaceContextPane(
                    snapshot,
                    playerNames,
                    Modifier.testTag(tag = "phase-context-pane").weight(weight = 0.38F).fillMaxHeight()
                )
            }
        }
    }
