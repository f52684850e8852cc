/*
 * Provides a composable holder for a start draft kept under the app's no-backup files directory,
 * and a recovery panel that acts on it. rememberStartDraft builds one StartDraftUiState for each
 * combination of settings, slot and account epoch, and reloads it from a launched effect.
 * StartDraftRecovery reads the state's draft, busy and failed values on each composition. It
 * launches reload, resume or discard on a remembered coroutine scope.
 */
package de.ralvevel.android.core.starts

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.service.AppSettings
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun rememberStartDraft(settings: AppSettings, slot: String): StartDraftUiState {
    val context = LocalContext.current
    val epoch by RalveVelApi.shared.accountEpoch.collectAsState()
    // When the account epoch changes, the old holder is dropped and a new one is built for the
    // same directory.
    val state = remember(settings, slot, epoch) {
        StartDraftUiState(
            File(context.noBackupFilesDir, StartDraftDirectory),
            settings,
            slot,
        )
    }
    // Runs once per state instance, so each new instance from the remember above gets its own
    // reload.
    LaunchedEffect(state) { state.reload() }
    return state
}

@Composable
fun StartDraftRecovery(
    state: StartDraftUiState,
    onRecovered: (StartResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var showDiscard by remember { mutableStateOf(false) }
    // Whole seconds since the Unix epoch, the value compared with draft.retryAfter below.
    var now by remember { mutableStateOf(System.currentTimeMillis() / 1_000) }
    // Ticks the clock once per second so the replay availability is re-evaluated
    LaunchedEffect(state.draft) {
        while (true) {
            now = System.currentTimeMillis() / 1_000
            delay(1_000)
        }
    }
    // After a failed load only a retry is offered, and it stays disabled while the state is busy.
    if (state.failed) {
        Text(stringResource(R.string.start_draft_unavailable))
        Button(enabled = !state.busy, onClick = { scope.launch { state.reload() } }) {
            Text(stringResource(R.string.retry))
        }
    }
    state.draft?.let { draft ->
        val complete = draft.response != null
        Text(stringResource(if (complete) R.string.start_draft_complete else R.string.start_draft_pending))
        // A draft with a response can be opened whether or not it is replayable, while one without
        // a response needs canReplay to hold at the current second.
        val replayable = draft.canReplay(now)
        if (!complete && !replayable) {
            // With now at 100 and retryAfter at 130, the wait text shows for 30 seconds. From 130
            // on, a draft that still cannot be replayed shows the blocked text.
            val resource = if (now < draft.retryAfter) R.string.start_draft_wait else R.string.start_draft_blocked
            Text(stringResource(resource))
        }
        // Also disabled while the failed flag is set, even though the draft is still shown.
        Button(
            enabled = !state.busy && !state.failed && (complete || replayable),
            onClick = {
                scope.launch {
                    // onRecovered runs only when resume returns a non-null result.
                    state.resume()?.let(onRecovered)
                }
            },
        ) { Text(stringResource(if (complete) R.string.start_draft_open else R.string.start_draft_replay)) }
        TextButton(enabled = !state.busy, onClick = { showDiscard = true }) {
            Text(stringResource(R.string.start_draft_discard))
        }
    }
    // Discard needs confirmation, and the dialog is closed before discard is launched.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscard = false
                        scope.launch { state.discard() }
                    },
                ) { Text(stringResource(R.string.start_draft_discard)) }
            },
            dismissButton = { TextButton(onClick = { showDiscard = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.start_draft_discard_title)) },
            text = { Text(stringResource(R.string.start_draft_discard_message)) },
        )
    }
}
