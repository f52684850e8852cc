package de.ralvevel.android.features.sessions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.flip7Participants
import de.ralvevel.android.core.model.flip7TotalsAfterRounds
import kotlinx.coroutines.launch

@Composable
fun Flip7RoundContent(
    controller: Flip7Controller,
    onBack: () -> Unit,
    rematchBusy: Boolean = false,
    onRematch: () -> Unit = {}
) {
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val draft = controller.record
    val snapshot = draft.snapshot
    // The dealer survives recreation but resets to the first participant whenever the session id
    // changes, and stays null if there are no participants.
    var dealerId by rememberSaveable(snapshot.session.id) {
        mutableStateOf(snapshot.flip7Participants.firstOrNull()?.id)
    }
    var error by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Totals are rebuilt only when the rounds or the Flip 7 data change, starting from an empty
    // standings list when `flip7` is null.
    val totals = remember(snapshot.rounds, snapshot.flip7) {
        flip7TotalsAfterRounds(snapshot.rounds, snapshot.flip7?.standings.orEmpty())
    }
    val focus = remember { FocusRequester() }
    val statusText = stringResource(
        when (controller.status) {
            Flip7Status.Saved -> R.string.f7_saved
            Flip7Status.Checking -> R.string.f7_checking
            Flip7Status.Offline -> R.string.f7_offline
            Flip7Status.Conflict -> R.string.f7_conflict
            Flip7Status.Undone -> R.string.f7_undone
            Flip7Status.StorageError -> R.string.f7_storage_error
            Flip7Status.ReadOnly -> R.string.f7_readonly
            Flip7Status.Unsupported -> R.string.f7_unsupported
            Flip7Status.ServerError -> R.string.f7_server_error
            Flip7Status.Ready -> R.string.f7_ready
            Flip7Status.Invalid -> R.string.f7_invalid
        }
    )
    LaunchedEffect(controller) { controller.load() }
    // This reruns on every change to either value but only acts when issues are shown for an
    // invalid draft.
    LaunchedEffect(controller.showIssues, controller.status) {
        if (controller.showIssues && controller.status == Flip7Status.Invalid) {
            // Index 1 is the round form because the board header is item 0, so moving or inserting
            // items ahead of the form changes where this scroll lands.
            listState.scrollToItem(1)
            focus.requestFocus()
        }
    }
    // Back is always intercepted; it only leaves when the controller allows it.
    BackHandler {
        // A pending rematch also blocks Back, even when the controller would allow leaving.
        if (controller.canLeave && !rematchBusy) {
            onBack()
        }
    }
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        error = null
                        if (message.contains("locked", true)) {
                            scope.launch { controller.reload() }
                        } else if (message.contains("Rematch", true)) {
                            onRematch()
                        }
                    }
                ) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { error = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.connection_issue)) },
            text = { Text(message) }
        )
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .testTag("flip7-list"),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Flip7BoardHeader(
                snapshot = snapshot,
                totals = totals,
                statusText = statusText,
                tone = controller.status
            )
        }
        item {
            Flip7RoundForm(
                snapshot = snapshot,
                currentRound = controller.currentRound,
                dealerPlayerId = dealerId,
                onDealerChange = { dealerId = it },
                draft = controller.draft,
                issues = controller.issues,
                showIssues = controller.showIssues,
                onDraftChange = controller::updateDraft,
                onSaveRound = { scope.launch { controller.saveRound(dealerId) } },
                busy = controller.status == Flip7Status.Checking,
                canSave = controller.status != Flip7Status.Unsupported &&
                    controller.status != Flip7Status.StorageError &&
                    controller.status != Flip7Status.ServerError,
                focusRequester = focus
            )
        }
        item {
            // During a rematch the controls are swapped out, so undo and end cannot start
            // alongside it.
            if (rematchBusy) {
                Flip7PostRematch()
            } else {
                Flip7SessionControls(
                    snapshot = snapshot,
                    canUndo = controller.canUndo,
                    busy = controller.status != Flip7Status.Saved,
                    onUndo = controller::undoLatest,
                    onEnd = controller::endEarly,
                    onLeave = onBack
                )
            }
        }
        if (snapshot.rounds.isNotEmpty()) {
            item { Flip7HistoryHeader() }
        }
        // Each key joins the round id (empty when null) with `t`, so two rounds sharing both would
        // get the same key, which LazyColumn rejects. Rounds are listed in the reverse of their
        // stored order.
        items(snapshot.rounds.asReversed(), key = { "${it.id.orEmpty()}-${it.t}" }) { round ->
            Flip7HistoryCard(
                round = round,
                snapshot = snapshot,
                resources = resources,
                onEdit = { controller.editRound(round) },
                onDelete = { scope.launch { controller.deleteRound(round) } },
                onRestore = { scope.launch { controller.restoreRound(round) } }
            )
        }
    }
}
