package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiFieldError
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.scoring.Flip7Issue
import de.ralvevel.android.core.scoring.StoredFlip7Draft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The player is selected at once and the scroll runs in a coroutine, so the highlight shows before
 * the list finishes scrolling.
 */
private fun apiFieldErrorClick(e: ApiFieldError, scope: CoroutineScope, state: MutableState<Int?>, listState: LazyListState, payload: SessionDetailPayload) {
    setSelectedPlayer(state, e.playerId)
    scope.launch { scrollToApiError(listState, payload, e) }
}

/**
 * Same order as for API errors: select the player synchronously, then launch the scroll to the
 * issue.
 */
private fun issueClick(issue: Flip7Issue, scope: CoroutineScope, state: MutableState<Int?>, listState: LazyListState, payload: SessionDetailPayload) {
    setSelectedPlayer(state, issue.playerId)
    scope.launch { scrollToIssue(listState, payload, issue) }
}

/**
 * The controller call suspends, so it is launched on the screen's scope and the click handler
 * returns immediately.
 */
private fun undoLastActionClick(scope: CoroutineScope, controller: Flip7Controller) {
    scope.launch { undoLastAction(controller) }
}

private fun resetRoundClick(scope: CoroutineScope, controller: Flip7Controller) {
    scope.launch { resetRound(controller) }
}

private fun endRoundClick(scope: CoroutineScope, controller: Flip7Controller) {
    scope.launch { endRound(controller) }
}

private fun cancelRoundClick(scope: CoroutineScope, controller: Flip7Controller) {
    scope.launch { cancelRound(controller) }
}

private fun removePlayerClick(scope: CoroutineScope, controller: Flip7Controller, player: SessionPlayer) {
    scope.launch { removePlayer(controller, player) }
}

private fun finishRoundClick(scope: CoroutineScope, controller: Flip7Controller) {
    scope.launch { finishRound(controller) }
}

@Composable
private fun LazyItemScope.roundActionItem(payload: SessionDetailPayload, controller: Flip7Controller, submitting: Boolean, draft: StoredFlip7Draft, state: MutableState<String>) {
    // Undo is shown only once at least one round exists. It is enabled only when the controller
    // allows undo and no submit is in progress.
    if (payload.rounds.isNotEmpty()) OutlinedButton(
        onClick = { updateRoundAction(state, "undo") },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = controller.canUndo && !submitting,
        content = undoButtonContent
    )
    // Rematch appears only for an inactive session the user may write to. It stays disabled while
    // the controller is busy, a submit runs, or the draft is blocked.
    if (!payload.session.active && payload.session.canWrite) Button(
        onClick = { updateRoundAction(state, "rematch") },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = !controller.busy && !submitting && !draft.blocked,
        content = rematchButtonContent
    )
    Text(
        stringResource(R.string.f7_history),
        style = MaterialTheme.typography.titleLarge
    )
}

/**
 * The whole row is the radio target, at least 48dp high. Top alignment keeps the radio beside the
 * first line of a wrapped label.
 */
@Composable fun Flip7Choice(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) = Row(modifier = Modifier
    .fillMaxWidth()
    .heightIn(min = 48.dp)
    .selectable(
        selected = selected,
        enabled = enabled,
        role = Role.RadioButton,
        onClick = onClick
    )
    .padding(8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    // The row carries the selection semantics, so the radio button itself exposes none.
    RadioButton(
        selected = selected,
        onClick = null,
        enabled = enabled,
        colors = RadioButtonDefaults.colors(
            selectedColor = MaterialTheme.colorScheme.onSurface,
            unselectedColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        modifier = Modifier.clearAndSetSemantics { }
    )
    // The weight lets long labels wrap in the remaining width.
    Text(label, modifier = Modifier.weight(1f))
}
