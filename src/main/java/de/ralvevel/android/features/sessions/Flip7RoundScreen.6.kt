package de.ralvevel.android.features.sessions

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.getFlip7Participants
import de.ralvevel.android.core.scoring.StoredFlip7Draft
import kotlinx.coroutines.CoroutineScope

// Status block of a round: status text, server message, field errors, issues and the round actions.
@Composable
internal fun LazyItemScope.Flip7RoundStatusItem(
    requester: FocusRequester,
    controller: Flip7Controller,
    statusText: String,
    pending: Boolean,
    scope: CoroutineScope,
    draft: StoredFlip7Draft,
    payload: SessionDetailPayload,
    state: MutableState<String>,
    listState: LazyListState,
    dialogState: MutableState<String>,
) {
    // Focusable through the passed requester so focus can be moved onto the status block, and a
    // polite live region lets screen readers announce status changes.
    Column(
        Modifier
            .focusRequester(requester)
            .focusable()
            .semantics {
                liveRegion = LiveRegionMode.Polite
                // Error semantics only in the Invalid state, so other status changes are announced
                // as plain text, not as errors.
                if (controller.status == Flip7Status.Invalid) {
                    error(statusText)
                }
            },
    ) {
        Text(statusText)
        controller.serverMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        for (e in controller.fieldErrors) {
            // With no playerId or no matching participant, the message is shown without a name
            // prefix.
            val name = payload.getFlip7Participants().firstOrNull { it.id == e.playerId }?.name
            val message = if (name == null) e.message else stringResource(R.string.f7_field_error, name, e.message)
            // Tappable only when the error names a player and the session is active; otherwise it
            // is plain text.
            if (e.playerId != null && payload.session.active) {
                TextButton(
                    onClick = { fieldErrorAction(e, scope, state, listState, payload) },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) { Text(message, color = MaterialTheme.colorScheme.error) }
            } else {
                Text(message, color = MaterialTheme.colorScheme.error)
            }
        }
        if (controller.showIssues) {
            for (issue in controller.issues) {
                // If participant ids repeat, associate keeps the last name for an id.
                val text = flip7IssueText(issue, payload.getFlip7Participants().associate { it.id to it.name })
                if (issue.playerId != null && payload.session.active) {
                    TextButton(
                        onClick = { issueAction(issue, scope, state, listState, payload) },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    ) { Text(text, color = MaterialTheme.colorScheme.error) }
                } else {
                    Text(text, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
    if (controller.busy || pending) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Disabled while busy or pending, so a second save cannot start during one in flight; the 48dp
    // minimum keeps the touch target usable.
    TextButton(
        onClick = { primaryAction(scope, controller) },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !controller.busy && !pending,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    ) { Text(stringResource(R.string.f7_save_round)) }
    // Retry is gated only on busy, not on pending.
    if (controller.status == Flip7Status.StorageError) {
        TextButton(
            onClick = { retryAction(scope, controller) },
            enabled = !controller.busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        ) { Text(stringResource(R.string.f7_retry_storage)) }
    }
    // Hidden unless the draft is blocked and disabled during a storage error; a tap only sets
    // dialogState to "discard" instead of discarding here.
    if (draft.blocked) {
        TextButton(
            onClick = { dialogState.value = "discard" },
            enabled = !controller.busy && controller.status != Flip7Status.StorageError,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        ) { Text(stringResource(R.string.f7_discard_draft)) }
    }
}
