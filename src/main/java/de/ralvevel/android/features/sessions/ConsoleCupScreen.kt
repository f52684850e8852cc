/*
 * Builds the Compose screen for entering and correcting console cup race points in a session.
 * ConsoleCupScreen creates a ConsoleCupController once a user id is known, wiring it to an
 * on-device draft store and an API gateway, and shows ConsoleCupFallback until then.
 * ConsoleCupContent reads the controller's record and status and starts its load on first
 * composition. It sends edits, saves, corrections and dialog-confirmed mutations to the controller
 * from its own coroutine scope. Per-player focus and scroll requesters keep the focused field
 * visible above the keyboard. When the snapshot does not support console cup, a fallback shows
 * standings and a web link instead.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.model.userDisplayName
import de.ralvevel.android.core.scoring.ConsoleCupDraftDirectory
import de.ralvevel.android.core.scoring.ConsoleCupDraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.supportsConsoleCup
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.LocalAuthenticatedUserId
import java.io.File
import kotlinx.coroutines.launch

/**
 * Picks between the interactive screen and the fallback depending on whether a controller could be
 * built.
 */
@Composable
fun ConsoleCupScreen(initial: SessionDetailPayload, appSettings: AppSettings, onBack: () -> Unit) {
    // The producer keeps only the application context, so the controller and draft store never
    // hold an activity.
    val context = LocalContext.current.applicationContext; val userId = LocalAuthenticatedUserId.current
    // The producer reruns when the session id, the user or the settings change, and builds a fresh
    // controller for the new keys.
    val controller by produceState<ConsoleCupController?>(null, initial.session.id, userId, appSettings) {
        // On first composition without a signed-in user the value stays null, so the fallback
        // renders.
        val id = userId ?: return@produceState
        // The same scope goes to both the controller and the gateway, so both act on this base
        // URL, user and session.
        val scope = PhaseDraftScope.create(appSettings.baseUrl(), id, initial.session.id)
        // Drafts go under noBackupFilesDir, which Android leaves out of automatic backups.
        value = ConsoleCupController(initial, scope, ConsoleCupDraftStore(File(context.noBackupFilesDir, ConsoleCupDraftDirectory)), ApiConsoleCupGateway(scope))
    }
    controller?.let { ConsoleCupContent(it, onBack) } ?: ConsoleCupFallback(initial, onBack)
}

/**
 * Draws the live screen from the controller's record and snapshot; every action that reaches the
 * controller runs in a coroutine from this scope.
 */
@Composable
internal fun ConsoleCupContent(model: ConsoleCupController, onBack: () -> Unit) {
    // Focus and bring-into-view requesters are keyed by the player id list, so they are rebuilt
    // when players change and each id maps to exactly one of each.
    val scope = rememberCoroutineScope(); val record = model.record; val session = record.snapshot; val listState = rememberLazyListState(); val focusManager = LocalFocusManager.current; val errorFocus = remember { FocusRequester() }; val playerIds = session.players.map(SessionPlayer::id); val playerFocus = remember(playerIds) { session.players.associate { it.id to FocusRequester() } }; val playerBring = remember(playerIds) { session.players.associate { it.id to BringIntoViewRequester() } }; var focusedPlayer by remember { mutableStateOf<Int?>(null) }; val density = LocalDensity.current; val imeBottom = WindowInsets.ime.getBottom(density); var dialog by remember { mutableStateOf<String?>(null) }
    // Rerunning on keyboard height changes scrolls the focused field back into view after the
    // keyboard opens or resizes.
    LaunchedEffect(focusedPlayer, imeBottom) {
        // Nothing is focused, so there is nothing to scroll to.
        val id = focusedPlayer ?: return@LaunchedEffect
        // Player fields exist only for an active session or an open correction; otherwise the
        // player offset would point at the wrong list items.
        if (!session.session.active && record.correctionId == null) return@LaunchedEffect
        // A focused id that is no longer among the players gives -1 and stops the effect.
        val index = session.players.indexOfFirst { it.id == id }
        // The frame waits let the list and insets settle before scrolling and then bringing the
        // field into view.
        if (index < 0) return@LaunchedEffect
        // Player rows follow the five header items of the list.
        withFrameNanos { }; listState.animateScrollToItem(index + 5); withFrameNanos { }; playerBring.getValue(id).bringIntoView()
    }
    // Item 2 is the status line that receives focus on errors.
    LaunchedEffect(model) { model.load() }; LaunchedEffect(model.status) { if (model.status == CupStatus.Invalid) { listState.scrollToItem(2); errorFocus.requestFocus() } }
    // The effects above are registered before this return, so the load still starts even when the
    // fallback is drawn.
    if (!session.supportsConsoleCup()) { ConsoleCupFallback(session, onBack); return }
    // The dialog key decides both the text and the action. Confirm clears the dialog and then runs
    // "end" or "delete_round" as a mutation, or "discard" as a reload with discard set. Any other
    // key gets the discard texts.
    dialog?.let { key ->
        AlertDialog(onDismissRequest = { dialog = null }, confirmButton = { TextButton(onClick = { dialog = null; scope.launch { when (key) { "end" -> model.mutate("end"); "discard" -> model.load(discard = true); "delete_round" -> model.mutate("delete_round") } } }, Modifier.testTag("cup-confirm")) { Text(stringResource(R.string.action_continue)) } },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(when (key) { "end" -> R.string.cup_end; "delete_round" -> R.string.cup_undo; else -> R.string.cup_discard })) },
            text = { Text(stringResource(when (key) { "end" -> R.string.cup_end_explanation; "delete_round" -> R.string.cup_undo_explanation; else -> R.string.cup_discard_explanation })) })
    }
    // Safe-drawing and IME padding keep the list clear of system bars and the keyboard, which the
    // item offsets in the effects assume.
    LazyColumn(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = 16.dp).testTag("cup-list"), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        // Item 0 of the five header items.
        item { TextButton(onBack, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.action_back)) } }
        // Progress shows the number of rounds against the round limit, or the unlimited text when
        // no limit is set. For example, 3 rounds with a limit of 8 gives "3" and "8".
        item { Text(session.session.userDisplayName, style = MaterialTheme.typography.headlineSmall); Text(stringResource(R.string.cup_progress, session.rounds.size, session.consoleCup?.roundLimit?.toString() ?: stringResource(R.string.cup_unlimited))); Text(stringResource(R.string.cup_points_explanation)) }
        // The status line can take focus so an invalid result can move focus to it, and the polite
        // live region lets screen readers announce status changes. A spinner shows while the
        // controller is busy.
        item { Text(stringResource(when (model.status) { CupStatus.Ready -> R.string.cup_ready; CupStatus.Saved -> R.string.cup_saved; CupStatus.Invalid -> R.string.cup_invalid; CupStatus.Review -> R.string.cup_review; CupStatus.Storage -> R.string.cup_storage; CupStatus.Offline -> R.string.cup_offline }), Modifier.focusRequester(errorFocus).focusable().semantics { liveRegion = LiveRegionMode.Polite }); if (model.busy) CircularProgressIndicator() }
        // Item 3; the heading at 106 is item 4, so player rows begin at index 5.
        item { CupStandings(session) }
        // Input is offered while the session is active or while an existing race is being
        // corrected. The heading switches between next race and correction.
        if (session.session.active || record.correctionId != null) { item { Text(stringResource(if (record.correctionId == null) R.string.cup_next_race else R.string.cup_correct), style = MaterialTheme.typography.titleLarge) }
            // Input is taken only when it is empty or has up to four digits with a value in
            // 0..1000. An empty entry clears the field. Four digits over 1000, such as "1234", are
            // dropped without moving focus. Any other rejected text, such as "12a", moves focus
            // down. Losing focus writes the race draft to the device.
            itemsIndexed(session.players, key = { _, player -> player.id }) { index, player -> OutlinedTextField(record.draft[player.id].orEmpty(), { raw -> if (raw.isEmpty() || raw.length <= 4 && raw.all { it.isDigit() }) { val value = raw.toIntOrNull()?.takeIf { raw.isNotEmpty() }; if (raw.isEmpty() || value != null && value in 0..1000) model.edit(player.id, raw) } else focusManager.moveFocus((if (index + 1 < session.players.size) playerFocus[session.players[index + 1].id] else playerFocus[session.players.first().id])?.let { FocusDirection.Down } ?: FocusDirection.Down) }, Modifier.fillMaxWidth().heightIn(min = 48.dp).focusRequester(playerFocus.getValue(player.id)).bringIntoViewRequester(playerBring.getValue(player.id)).onFocusChanged { if (it.isFocused) { focusedPlayer = player.id; scope.launch { listState.animateScrollToItem(index + 5); playerBring.getValue(player.id).bringIntoView() } } else if (focusedPlayer == player.id) { focusedPlayer = null; scope.launch { model.flushDraft() } } }.testTag("cup-player-${player.id}"), supportingText = { Text(stringResource(R.string.cup_points_hint, player.name)) }, isError = !model.canWrite || model.status == CupStatus.Invalid, label = { Text(player.name) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next), keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }, onDone = { scope.launch { model.save() } })) }
            // Enabled only when the controller allows entry; in correction mode the label switches
            // to replace.
            item { Button({ scope.launch { model.save() } }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("cup-save"), enabled = model.canEnter) { Text(stringResource(if (record.correctionId == null) R.string.cup_save else R.string.cup_replace)) } }
        }
        // Correction and undo appear only once at least one race exists. Correct also needs an
        // empty race draft; undo goes through the confirmation dialog.
        item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { if (session.rounds.isNotEmpty()) { OutlinedButton({ scope.launch { model.correctLatest() } }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("cup-correct"), enabled = model.canWrite && record.draft.isEmpty()) { Text(stringResource(R.string.cup_correct)) }; OutlinedButton({ dialog = "delete_round" }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("cup-undo"), enabled = model.canWrite) { Text(stringResource(R.string.cup_undo)) } }
            // Ending is offered only for an active session and is confirmed through the dialog.
            if (session.session.active) OutlinedButton({ dialog = "end" }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("cup-end"), enabled = model.canWrite) { Text(stringResource(R.string.cup_end)) }
            // Discard appears for a blocked record, a pending draft or an open correction. It
            // depends only on not being busy, not on write access, so a blocked record can still
            // be cleared.
            if (record.blocked || record.draft.isNotEmpty() || record.correctionId != null) OutlinedButton({ dialog = "discard" }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("cup-discard"), enabled = !model.busy) { Text(stringResource(R.string.cup_discard)) } } }
        // Races are listed newest id first; each card is labelled with the race's own number.
        val races = session.rounds.sortedByDescending { it.id }
        // Race keys carry a "race-" prefix, so they cannot collide with the player id keys in the
        // same list. The item renderer gets the whole sorted list and the index.
        itemsIndexed(races, key = { _, race -> "race-${race.id}" }) { index, _ -> ConsoleCupRoundItem(races, session).invoke(this, index) }
    }
}

/**
 * The read-only view shows the name, an unsupported notice and the standings. The web button opens
 * the session URL and is disabled when there is none.
 */
@Composable
fun ConsoleCupFallback(detail: SessionDetailPayload, onBack: () -> Unit) { val uriHandler = LocalUriHandler.current; LazyColumn(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { item { TextButton(onBack, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.action_back)) } }; item { Text(detail.session.userDisplayName, style = MaterialTheme.typography.headlineSmall) }; item { Text(stringResource(R.string.cup_unsupported)) }; item { CupStandings(detail) }; item { Button({ detail.session.url?.let(uriHandler::openUri) }, Modifier.heightIn(min = 48.dp).testTag("cup-web"), enabled = detail.session.url != null) { Text(stringResource(R.string.cup_web)) } } } }

/**
 * The finish state picks the heading, and a missing console cup or unknown state counts as open.
 * Standings with no rank sort last, so ranks 2, none and 1 list as 1, 2 and then a dash. Unknown
 * player ids show an empty name, and each line merges into one accessibility node. Winner ids with
 * no matching player are dropped, and the winners line shows only for a completed cup with at
 * least one named winner.
 */
@Composable private fun CupStandings(payload: SessionDetailPayload) { Column(Modifier.fillMaxWidth().testTag("cup-standings"), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(stringResource(when (payload.consoleCup?.finishState) { "completed" -> R.string.cup_completed; "without_scores" -> R.string.cup_without_scores; "early" -> R.string.cup_early; else -> R.string.cup_open }), style = MaterialTheme.typography.titleMedium); payload.consoleCup?.standings?.sortedBy { it.rank ?: Int.MAX_VALUE }?.forEach { standing -> val name = payload.players.firstOrNull { it.id == standing.playerId }?.name.orEmpty(); Text(stringResource(R.string.cup_standing, standing.rank?.toString() ?: "–", name, standing.total.toString()), Modifier.semantics(mergeDescendants = true) {}) }; val winners = payload.session.winnerIds.mapNotNull { id -> payload.players.firstOrNull { it.id == id }?.name }; if (payload.consoleCup?.finishState == "completed" && winners.isNotEmpty()) Text(stringResource(R.string.cup_winners, winners.joinToString(", "))) } }
