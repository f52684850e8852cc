/*
 * Builds a Flip7Controller for one session and signed-in account, then shows the Flip7 round
 * editor as a lazy list driven by that controller's draft, status and errors. Flip7RoundScreen
 * owns setup and the rematch state and hands the ready controller to Flip7RoundContent.
 * Flip7RoundContent maps the controller status to text, scrolls to the status block after an
 * invalid save, and hosts one confirmation dialog chosen by a pending action string.
 * flip7RoundLazyContent lays out items in a fixed order, and the scroll helpers rely on that order
 * by index. Edits, saves, undo and discard each run as coroutines on a composition scope against
 * the shared controller.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.ApiFieldError
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.model.flip7Participants
import de.ralvevel.android.core.model.flip7TotalsAfterRounds
import de.ralvevel.android.core.scoring.Flip7Draft
import de.ralvevel.android.core.scoring.Flip7DraftStore
import de.ralvevel.android.core.scoring.Flip7Error
import de.ralvevel.android.core.scoring.Flip7Issue
import de.ralvevel.android.core.scoring.Flip7PlayerDraft
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredFlip7Draft
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.LocalAuthenticatedUserId
import de.ralvevel.android.shared.displayValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The Flip7 round screen prepares the draft controller and then shows either
// the session details, a setup error, a loading indicator or the round content.
@Composable
fun Flip7RoundScreen(
  payload: SessionDetailPayload,
  settings: AppSettings,
  onBack: () -> Unit,
) {
  // The application context is taken so the draft directory lookup below does not hold on to the
  // hosting Activity.
  val context = LocalContext.current.applicationContext
  val accountId = LocalAuthenticatedUserId.current
  val sessionId = payload.session.id
  // Both values are keyed on session and account, so switching either one resets the screen to
  // loading with the failure flag cleared.
  var controller by remember(sessionId, accountId) { mutableStateOf<Flip7Controller?>(null) }
  var setupFailed by remember(sessionId, accountId) { mutableStateOf(false) }
  // These three states are passed as MutableState objects to requestRematch, which writes them
  // from its coroutine; the delegated reads below make recomposition follow those writes.
  val sessionState = remember { mutableStateOf<PlaySession?>(null) }
  val session by sessionState
  val readyState = remember { mutableStateOf(false) }
  val ready by readyState
  val statusState = remember { mutableStateOf<String?>(null) }
  val status by statusState
  val scope = rememberCoroutineScope()

  // The effect restarts, and cancels any running setup, whenever the session or account changes.
  LaunchedEffect(sessionId, accountId) {
    try {
      // requireNotNull throws when no user is signed in, which lands in the catch and shows the
      // setup error. This local scope shadows the coroutine scope above, and the gateway takes its
      // session id and base URL from it so store and gateway address the same draft scope.
      val scope = PhaseDraftScope.create(settings.baseUrl(), requireNotNull(accountId), payload.session.id)
      controller = Flip7Controller(
        initial = payload,
        scope = scope,
        store = Flip7DraftStore(File(context.noBackupFilesDir, "flip7-drafts")),
        gateway = ApiFlip7Gateway(scope.sessionId, scope.baseUrl),
      )
    } catch (error: Exception) {
      // On the JVM the coroutine cancellation exception is this class, so rethrowing lets the
      // effect stop cleanly when its keys change; without it a cancelled setup would be shown as a
      // setup failure.
      if (error is CancellationException) throw error
      setupFailed = true
    }
  }

  // Once requestRematch has started a session, the details screen replaces the round content for
  // good.
  session?.let { current ->
    SessionDetailScreen(current, settings, onBack)
    // The early return skips all round content for the rest of this composition.
    return
  }
  if (setupFailed) {
    Column(
      modifier = Modifier.padding(16.dp),
    ) {
      Text(stringResource(R.string.f7_setup_error))
      TextButton(
        onClick = onBack,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
      ) { Text(stringResource(R.string.action_back)) }
    }
    return
  }
  // A null controller means setup is still running, so only the spinner is shown.
  val currentController = controller ?: run {
    CircularProgressIndicator()
    return
  }

  Column {
    // The polite live region lets screen readers announce the rematch message without
    // interrupting.
    status?.let {
      Text(
        text = it,
        modifier = Modifier
          .padding(16.dp)
          .semantics { liveRegion = LiveRegionMode.Polite },
      )
    }
    // Keying the lambda keeps its identity stable across recompositions, which the confirm
    // button's remember also uses as a key.
    val onAction = remember(scope, currentController, settings) {
      {
        scope.launch {
          // Marks the content busy while the rematch starts; both outcomes clear it again. A
          // started session replaces the round content, a failure shows its message as status.
          requestRematch(currentController, settings, readyState, statusState, sessionState)
        }
        // The explicit Unit makes the lambda a () -> Unit instead of returning the launched Job.
        Unit
      }
    }
    Flip7RoundContent(
      controller = currentController,
      onBack = onBack,
      busy = ready,
      onAction = onAction,
    )
  }
}

@Composable
fun Flip7RoundContent(
    controller: Flip7Controller,
    onBack: () -> Unit,
    busy: Boolean = false,
    onAction: () -> Unit = {}
) {
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // record is the stored draft; its snapshot is the session payload the list is built from.
    val draft = controller.record
    val snapshot = draft.snapshot
    // The player whose editor is open, and the action waiting for confirmation ("undo", "rematch"
    // or "discard"; null when no dialog is open).
    val selectedPlayer = rememberSaveable { mutableStateOf<Int?>(null) }
    // rememberSaveable keeps an open dialog and the open player editor across configuration
    // changes, since String and Int values fit in the saved state.
    val pendingAction = rememberSaveable { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Totals are recomputed only when the rounds or the Flip7 block change; with no Flip7 block
    // the standings default to an empty list.
    val totals = remember(snapshot.rounds, snapshot.flip7) {
        flip7TotalsAfterRounds(snapshot.rounds, snapshot.flip7?.standings.orEmpty())
    }
    val focus = remember { FocusRequester() }
    // The when is an expression, so it must cover every Flip7Status value; adding a status needs a
    // new string here.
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
    // load runs once per controller instance; a new controller after a key change starts it again.
    LaunchedEffect(controller) { controller.load() }
    // Because the effect is keyed on both values, a second invalid save that leaves both unchanged
    // does not scroll again.
    LaunchedEffect(controller.showIssues, controller.status) {
        if (controller.showIssues && controller.status == Flip7Status.Invalid) {
            // Index 1 is the status block because the header is item 0, so moving or inserting
            // items ahead of it changes where this scroll lands.
            listState.scrollToItem(1)
            // Focus goes to the focusable status column, which is where the requester is attached.
            focus.requestFocus()
        }
    }
    // Back is always intercepted; it only leaves when the controller allows it.
    BackHandler {
        // busy is the rematch flag from the parent, so leaving is also blocked while a rematch is
        // starting.
        if (controller.canLeave && !busy) {
            onBack()
        }
    }
    // The dialog is composed only while an action is pending; tapping outside clears it like the
    // cancel button.
    flip7RoundContentLambda5(pendingAction)?.let { action ->
        AlertDialog(
            onDismissRequest = { setContentTextState(pendingAction, null) },
            confirmButton = { flip7RoundContentLambda13(action, scope, controller, onAction, pendingAction) },
            dismissButton = { flip7RoundContentLambda14(pendingAction) },
            title = { flip7RoundContentLambda15(action) },
            text = { flip7RoundContentLambda16(action) }
        )
    }
    // imePadding keeps the player fields above the on-screen keyboard; the tag lets UI tests find
    // the list.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .testTag("flip7-list"),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Arguments are positional: the snapshot becomes the payload, busy becomes sessionLocked
        // and the status text becomes validation.
        flip7RoundLazyContent(
            snapshot, controller, draft, busy, onBack, focus, statusText, scope, listState, selectedPlayer,
            pendingAction, totals, resources
        )
    }
}

// Round end choices: all inactive needs no trigger player, a Flip 7 keeps the one already chosen.
private fun selectInactiveRound(scope: CoroutineScope, controller: Flip7Controller) {
    scope.launch { controller.edit { it.copy(roundEndReason = "all_inactive", flip7PlayerId = null) } }
}

private fun selectSevenRound(scope: CoroutineScope, controller: Flip7Controller) {
    scope.launch { controller.edit { it.copy(roundEndReason = "flip7") } }
}

/**
 * Each selection launches its own edit, which receives the current draft and returns a changed
 * copy.
 */
private fun selectRoundPlayer(scope: CoroutineScope, controller: Flip7Controller, player: SessionPlayer) {
    scope.launch { controller.edit { it.copy(flip7PlayerId = player.id) } }
}

// Player rows follow the header, status, standings and round-end items of flip7RoundLazyContent,
// so participant n sits at index 4 + n. Errors and issues are tappable only while those rows show.
private suspend fun scrollToPlayer(listState: LazyListState, payload: SessionDetailPayload, playerId: Int?) {
    // An unknown or null player id gives -1 and no scroll; for example, the third participant
    // (index 2) scrolls to item 6.
    val index = payload.flip7Participants.indexOfFirst { it.id == playerId }
    if (index >= 0) listState.animateScrollToItem(4 + index)
}

/**
 * API field errors and local issues share the same player lookup through these two adapters.
 */
private suspend fun scrollToApiError(listState: LazyListState, payload: SessionDetailPayload, e: ApiFieldError) =
    scrollToPlayer(listState, payload, e.playerId)

private suspend fun scrollToIssue(listState: LazyListState, payload: SessionDetailPayload, issue: Flip7Issue) =
    scrollToPlayer(listState, payload, issue.playerId)

// ---- Round content ---------------------------------------------------------

internal fun flip7RoundContentLambda2(state: MutableState<Int?>): Int? {
    return state.value
}

/**
 * Reads the pending dialog action; null means no dialog.
 */
private fun flip7RoundContentLambda5(state: MutableState<String?>): String? {
    return state.value
}

// Title of the confirmation dialog for the pending action.
@Composable
internal fun flip7RoundContentLambda15(action: String) {
    // Any action other than "undo" or "rematch" gets the discard title.
    Text(
        text = stringResource(
            if (action == "undo") R.string.f7_undo_title
            else if (action == "rematch") R.string.f7_rematch_title
            else R.string.f7_discard_title
        ),
    )
}

// Body text of the confirmation dialog for the pending action.
@Composable
internal fun flip7RoundContentLambda16(action: String) {
    // As with the title, every action other than "undo" and "rematch" falls through to the discard
    // body.
    Text(
        text = stringResource(
            if (action == "undo") R.string.f7_undo_body
            else if (action == "rematch") R.string.f7_rematch_body
            else R.string.f7_discard_body
        ),
    )
}

// Confirm button: clears the pending action, then undoes, starts a rematch or discards the round.
@Composable
internal fun flip7RoundContentLambda13(
    action: String,
    scope: CoroutineScope,
    controller: Flip7Controller,
    onRematch: () -> Unit,
    state: MutableState<String?>,
) {
    val colors =
        ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    // The lambda is not keyed on state because the saveable state object stays the same for the
    // life of the content.
    val onConfirm: () -> Unit =
        remember(
            action,
            scope,
            controller,
            onRematch,
        ) {
            {
                // Clearing first closes the dialog before the action starts, so it cannot be
                // confirmed twice while the coroutine runs.
                setContentTextState(state, null)
                if (action == "undo") {
                    // The action object is passed as the launch block, so it has to be a suspend
                    // function on CoroutineScope.
                    scope.launch(block = Flip7UndoAction(controller))
                } else if (action == "rematch") {
                    // onRematch is the screen's onAction, which launches the rematch in the
                    // screen's own scope.
                    onRematch()
                } else {
                    scope.launch(block = Flip7DiscardAction(controller))
                }
            }
        }
    TextButton(
        onClick = onConfirm,
        colors = colors,
    ) {
        Text(
            text = stringResource(R.string.f7_ok),
        )
    }
}

// Dismiss button: only clears the pending action.
@Composable
internal fun flip7RoundContentLambda14(state: MutableState<String?>) {
    val colors =
        ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    // No keys are needed because the saveable state object captured here does not change.
    val onDismiss = remember { { setContentTextState(state, null) } }
    TextButton(
        onClick = onDismiss,
        colors = colors,
    ) {
        Text(
            text = stringResource(R.string.f7_cancel),
        )
    }
}

// Builds the lazy list content of a Flip7 round: the header, standings, round result,
// the round end choices, the player rows, the save button and the list of past rounds.
private fun LazyListScope.flip7RoundLazyContent(
    payload: SessionDetailPayload,
    controller: Flip7Controller,
    draft: StoredFlip7Draft,
    sessionLocked: Boolean,
    onLeave: () -> Unit,
    requester: FocusRequester,
    validation: String,
    scope: CoroutineScope,
    roundListState: LazyListState,
    selectedPlayer: MutableState<Int?>,
    pendingAction: MutableState<String?>,
    historyTotals: Map<Int, Map<Int, Long>>,
    resources: Resources
) {
    // Item 0: the back button uses the same leave condition as the system back handler.
    item {
        TextButton(
            onClick = onLeave,
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = controller.canLeave && !sessionLocked,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)) {
            Text(stringResource(R.string.f7_back))
        }
        Text(
            stringResource(R.string.f7_title),
            style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.f7_intro))
    }
    // Item 1: the status block that the invalid-save scroll targets.
    item {
        Flip7RoundStatusItem(requester,
            controller,
            validation,
            sessionLocked,
            scope,
            draft,
            payload,
            selectedPlayer,
            roundListState,
            pendingAction)
    }
    // Item 2: standings, and below them the session state line.
    item {
        Text(
            stringResource(R.string.f7_stand),
            style = MaterialTheme.typography.titleLarge)
        val f7 = payload.flip7
        f7?.standings?.forEach {
            // A standing whose player is not among the participants shows an empty name.
            val playerName = payload.flip7Participants.firstOrNull { p -> p.id == it.playerId }?.name ?: ""
            Text(stringResource(R.string.f7_rank, it.rank, playerName, it.total))
        }
        // Branch order matters: an ended session with a winner is checked before the plain ended
        // text, and the tie text applies only while the session is active.
        Text(
            when {
                !payload.session.active && payload.session.winnerId != null -> {
                    val winner =
                        payload.flip7Participants.firstOrNull { p -> p.id == payload.session.winnerId }?.name
                            ?: ""
                    stringResource(R.string.f7_finished, winner)
                }

                !payload.session.active -> stringResource(R.string.f7_ended)
                f7?.finishState == "tied_at_target" -> stringResource(R.string.f7_tied)
                else -> stringResource(R.string.f7_playing)
            })
    }
    // The round editor shows while the session is active, or after it ended if the draft still
    // differs from an empty Flip7Draft, so a leftover draft stays visible and can be saved or
    // discarded.
    if (payload.session.active || draft.draft != Flip7Draft()) {
        item {
            Text(
                stringResource(R.string.f7_end),
                style = MaterialTheme.typography.titleLarge)
            Column(Modifier.selectableGroup()) {
                Flip7Choice(
                    stringResource(R.string.f7_inactive),
                    draft.draft.roundEndReason == "all_inactive",
                    controller.canEdit) { selectInactiveRound(scope, controller) }
                Flip7Choice(
                    stringResource(R.string.f7_seven),
                    draft.draft.roundEndReason == "flip7",
                    controller.canEdit) { selectSevenRound(scope, controller) }
            }
            // The trigger player choices appear only for a Flip 7 round end.
            if (draft.draft.roundEndReason == "flip7") {
                Text(stringResource(R.string.f7_trigger))
                Column(Modifier.selectableGroup()) {
                    for (player in payload.flip7Participants) {
                        Flip7Choice(
                            player.name,
                            draft.draft.flip7PlayerId == player.id,
                            controller.canEdit) { selectRoundPlayer(scope, controller, player) }
                    }
                }
            }
        }
        val participants = payload.flip7Participants
        // Keys use a "player-" prefix so they never clash with the "round-" keys below and rows
        // keep their state when the list changes.
        items(participants, key = { "player-${it.id}" }) { player ->
            Flip7PlayerItemContent(player, draft, controller, selectedPlayer, scope)
        }
        item {
            // The main save is enabled only when the controller allows a save attempt and no
            // rematch is running.
            Button(
                onClick = { scope.launch(block = Flip7SubmitAction(controller)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = controller.canAttemptSave && !sessionLocked) {
                Text(stringResource(R.string.f7_save))
            }
        }
    }
    // This item holds undo, rematch and the history heading, and comes after the editor whether or
    // not the editor is shown.
    item {
        roundActionItem(payload, controller, sessionLocked, draft, pendingAction)
    }
    // Past rounds are listed newest first, ordered by descending round id.
    val roundList = payload.rounds.sortedByDescending { it.id }
    // Flip7RoundItemContent returns a composable function that is then called with this item scope
    // and the index.
    items(roundList.size, key = { "round-${roundList[it].id}" }) { index ->
        Flip7RoundItemContent(roundList, payload, historyTotals, resources)(this, index)
    }
}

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
    state: MutableState<Int?>,
    listState: LazyListState,
    dialogState: MutableState<String?>,
) {
    // The requester and focusable make this column the target of the invalid-save focus move; the
    // error semantics are set only while the status is Invalid.
    Column(
        Modifier
            .focusRequester(requester)
            .focusable()
            .semantics {
                liveRegion = LiveRegionMode.Polite
                if (controller.status == Flip7Status.Invalid) {
                    error(statusText)
                }
            },
    ) {
        Text(statusText)
        controller.serverMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        for (e in controller.fieldErrors) {
            // name is null when the error has no player or the player is not a participant, and
            // then the raw server message is shown.
            val name = payload.flip7Participants.firstOrNull { it.id == e.playerId }?.name
            val message = if (name == null) e.message else stringResource(R.string.f7_field_error, name, e.message)
            // Errors become tappable only while the session is active, because the player rows
            // they scroll to exist only then.
            if (e.playerId != null && payload.session.active) {
                TextButton(
                    onClick = { apiFieldErrorClick(e, scope, state, listState, payload) },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) { Text(message, color = MaterialTheme.colorScheme.error) }
            } else {
                Text(message, color = MaterialTheme.colorScheme.error)
            }
        }
        if (controller.showIssues) {
            for (issue in controller.issues) {
                // The id-to-name map is rebuilt for each issue in the loop.
                val text = flip7IssueText(issue, payload.flip7Participants.associate { it.id to it.name })
                if (issue.playerId != null && payload.session.active) {
                    TextButton(
                        onClick = { issueClick(issue, scope, state, listState, payload) },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    ) { Text(text, color = MaterialTheme.colorScheme.error) }
                } else {
                    Text(text, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
    // pending is the rematch flag from the screen, so the bar also shows while a rematch starts.
    if (controller.busy || pending) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Unlike the save button in the list, this one does not check canAttemptSave; it is disabled
    // only while the controller or a rematch is busy.
    TextButton(
        onClick = { scope.launch(block = Flip7SubmitAction(controller)) },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !controller.busy && !pending,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    ) { Text(stringResource(R.string.f7_save_round)) }
    // Retrying storage is offered only in the storage error state.
    if (controller.status == Flip7Status.StorageError) {
        TextButton(
            onClick = { scope.launch { controller.retryStorage() } },
            enabled = !controller.busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        ) { Text(stringResource(R.string.f7_retry_storage)) }
    }
    // A blocked draft can be discarded only through the confirmation dialog, and not while storage
    // is failing.
    if (draft.blocked) {
        TextButton(
            onClick = { dialogState.value = "discard" },
            enabled = !controller.busy && controller.status != Flip7Status.StorageError,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        ) { Text(stringResource(R.string.f7_discard_draft)) }
    }
}

/**
 * Selecting the player opens that player's editor before the list scrolls to the row.
 */
private fun apiFieldErrorClick(e: ApiFieldError, scope: CoroutineScope, state: MutableState<Int?>, listState: LazyListState, payload: SessionDetailPayload) {
    setIntegerState(state, e.playerId)
    scope.launch { scrollToApiError(listState, payload, e) }
}

private fun issueClick(issue: Flip7Issue, scope: CoroutineScope, state: MutableState<Int?>, listState: LazyListState, payload: SessionDetailPayload) {
    setIntegerState(state, issue.playerId)
    scope.launch { scrollToIssue(listState, payload, issue) }
}

@Composable
private fun LazyItemScope.roundActionItem(payload: SessionDetailPayload, controller: Flip7Controller, submitting: Boolean, draft: StoredFlip7Draft, state: MutableState<String?>) {
    // Undo appears only when at least one round exists and still asks for confirmation through the
    // dialog.
    if (payload.rounds.isNotEmpty()) OutlinedButton(
        onClick = { setContentTextState(state, "undo") },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = controller.canUndo && !submitting,
        content = Flip7RoundScreenSingletons.undoLabel
    )
    // Rematch is offered only for an ended session the user can write to, and not while a draft is
    // blocked.
    if (!payload.session.active && payload.session.canWrite) Button(
        onClick = { setContentTextState(state, "rematch") },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = !controller.busy && !submitting && !draft.blocked,
        content = Flip7RoundScreenSingletons.rematchLabel
    )
    Text(
        stringResource(R.string.f7_history),
        style = MaterialTheme.typography.titleLarge
    )
}

/**
 * The whole row is the selectable target with the radio role, and the minimum height of 48 dp
 * gives a full touch target.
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
    // The weight gives the label the remaining width so long names wrap instead of pushing the row
    // wider.
    Text(label, modifier = Modifier.weight(1f))
}

private fun setControllerState(value: MutableState<Flip7Controller>, controller: Flip7Controller) {
    value.value = controller
}

@Composable
private fun flip7IssueText(issue: Flip7Issue, participantNames: Map<Int, String>): String {
    // A missing player id or unknown player gives an empty name.
    val name = participantNames[issue.playerId].orEmpty()
    // Every string gets the name and the number, with a missing number passed as 0; format
    // arguments that a string does not use are ignored.
    return stringResource(
        when (issue.code) {
            Flip7Error.Outcome -> R.string.f7_issue_outcome
            Flip7Error.Numbers -> R.string.f7_issue_numbers
            Flip7Error.EmptyNumbers -> R.string.f7_issue_empty
            Flip7Error.Modifiers -> R.string.f7_issue_modifiers
            Flip7Error.Participants -> R.string.f7_issue_participants
            Flip7Error.InvalidBust -> R.string.f7_issue_bust
            Flip7Error.Flip7End -> R.string.f7_issue_seven
            Flip7Error.DeckMultiplicity -> R.string.f7_issue_multiplicity
            Flip7Error.RoundEnd -> R.string.f7_issue_end
        },
        name,
        issue.number ?: 0,
    )
}

private fun setSessionState(value: MutableState<PlaySession>, session: PlaySession) {
    value.value = session
}

private fun setNameState(value: MutableState<String>, name: String) {
    value.value = name
}

private fun setIntegerState(value: MutableState<Int?>, number: Int?) {
    value.value = number
}

/**
 * Writes the pending dialog action; null closes the dialog.
 */
private fun setContentTextState(value: MutableState<String?>, text: String?) {
    value.value = text
}
