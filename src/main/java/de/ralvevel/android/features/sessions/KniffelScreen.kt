/*
 * Shows one Kniffel session as a Compose screen. KniffelScreen first builds a KniffelController
 * for the session and the signed-in user. KniffelContent then reads that controller's state,
 * record and status to work out the status text, the complete roll and the open fields, and hands
 * them to KniffelQualifiedPanels. The panels lay out a lazy editor list (header, draft, dice,
 * categories, preview, history) and, on wide screens at normal font size, an overview column
 * beside it. Actions that need confirmation only set a target string, and a shared dialog then
 * runs the matching controller action in the screen's coroutine scope.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelFieldStatus
import de.ralvevel.android.core.model.KniffelFinish
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.model.KniffelNextTurn
import de.ralvevel.android.core.model.KniffelPlayer
import de.ralvevel.android.core.model.KniffelState
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.scoring.KniffelDraftStore
import de.ralvevel.android.core.scoring.KniffelInput
import de.ralvevel.android.core.scoring.KniffelReducer
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.LocalAuthenticatedUserId
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Picks the label by the enum ordinal, so this list must keep the declaration order of
 * KniffelCategory. With thirteen entries, any category at ordinal 13 or above would throw
 * IndexOutOfBoundsException. All thirteen strings are resolved on every call, even though only one
 * is used.
 */
fun KniffelCategory.label(resources: Resources): String = listOf(
    resources.getString(R.string.score_ones), resources.getString(R.string.score_twos), resources.getString(R.string.score_threes),
    resources.getString(R.string.score_fours), resources.getString(R.string.score_fives), resources.getString(R.string.score_sixes),
    resources.getString(R.string.score_three_of_a_kind), resources.getString(R.string.score_four_of_a_kind), resources.getString(R.string.score_full_house),
    resources.getString(R.string.score_small_straight), resources.getString(R.string.score_large_straight),
    resources.getString(R.string.score_kniffel), resources.getString(R.string.score_chance),
)[ordinal]

/**
 * The first six ordinals are the upper-section faces, and the face passed to the string is ordinal
 * + 1. For example, ordinal 2 gives face 3. Every category not matched by name falls into the last
 * branch.
 */
internal fun KniffelCategory.condition(resources: Resources): String = when {
    ordinal < 6 -> resources.getString(R.string.score_at_least_one_only_these_faces_count, ordinal + 1)
    this == KniffelCategory.three_kind -> resources.getString(R.string.score_at_least_three_matching_faces_all_five_dice_count)
    this == KniffelCategory.four_kind -> resources.getString(R.string.score_at_least_four_matching_faces_all_five_dice_count)
    this == KniffelCategory.full_house -> resources.getString(R.string.score_three_matching_faces_and_two_other_matching_faces)
    this == KniffelCategory.small_straight -> resources.getString(R.string.score_four_consecutive_faces_duplicate_faces_are_allowed)
    this == KniffelCategory.large_straight -> resources.getString(R.string.score_five_consecutive_faces)
    this == KniffelCategory.kniffel -> resources.getString(R.string.score_five_matching_faces)
    else -> resources.getString(R.string.score_sum_of_all_five_dice)
}

/**
 * Builds the controller asynchronously and shows one of three things: a failure message with a
 * back button, a progress indicator while the controller is null, or the full content.
 */
@Composable fun KniffelScreen(initial: SessionDetailPayload, settings: AppSettings, onBack: () -> Unit) {
    val resources = LocalResources.current
    val context = LocalContext.current.applicationContext
    val userId = LocalAuthenticatedUserId.current
    // The controller and the failure flag are keyed on session id and user id. A change to either
    // resets them, so the spinner shows again until the effect assigns a new controller.
    var controller: KniffelController? by remember(initial.session.id, userId) { mutableStateOf(null) }
    var setupFailed by remember(initial.session.id, userId) { mutableStateOf(false) }
    // Settings is also an effect key, but not a remember key. A new settings value therefore
    // rebuilds the controller while the previous one stays on screen until the assignment below
    // replaces it.
    LaunchedEffect(initial.session.id, userId, settings) {
        try {
            // A null user makes requireNotNull throw IllegalArgumentException, which the catch
            // below turns into the failure screen. The same scope object is shared by the
            // controller and the gateway.
            val scope = PhaseDraftScope.create(settings.baseUrl(), requireNotNull(userId), initial.session.id)
            // Drafts are stored under the app's noBackupFilesDir, which Android excludes from
            // automatic backup.
            controller = KniffelController(
                initial,
                scope,
                KniffelDraftStore(File(context.noBackupFilesDir, "kniffel-drafts")),
                ApiKniffelGateway(scope),
            )
        } catch (cause: Exception) {
            // Cancellation is rethrown so that leaving the composition, or a key change, ends the
            // effect normally instead of showing the failure screen.
            if (cause is CancellationException) throw cause
            setupFailed = true
        }
    }
    // The early return keeps the content and the spinner from being composed once setup has
    // failed. There is no retry from here; only going back.
    if (setupFailed) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(resources.getString(R.string.score_this_kniffel_game_state_cannot_be_opened_safely)); Button(onBack) { Text(resources.getString(R.string.score_back)) }
        }
        return
    }
    // The spinner shows while the effect is still running. The return stops composition here until
    // the controller state changes.
    val value = controller ?: run { CircularProgressIndicator(); return }
    KniffelContent(value, onBack)
}

@Composable
fun KniffelContent(model: KniffelController, onBack: () -> Unit = {}) {
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val state = model.state
    val draft = model.record.draft
    val enabled = model.canEdit
    // Player ids from the snapshot are converted to Long so they match the Long ids used by the
    // state, the turns and kniffelPlayerName.
    val names = model.record.snapshot.players.associate { it.id.toLong() to it.name }

    // Unlike kniffelPlayerName, this returns an empty string for a null or unknown id, so status
    // texts built with it simply leave the name blank.
    fun name(id: Long?): String = id?.let { names[it] } ?: ""

    val next = state.nextTurn
    // This is null when the draft has no player, or when its player is not in the current state.
    // In that case allowedCategories is empty and no closure check runs.
    val active = state.players.firstOrNull { it.playerId == draft.playerId }
    // Only the die choice survives configuration changes. The MutableState itself is kept so
    // editDieValue can read or reset it. The paused and published dialogs use plain remember and
    // close on recreation.
    val choiceState = rememberSaveable { mutableStateOf<Int?>(null) }
    var choice by choiceState
    var paused by remember { mutableStateOf<String?>(null) }
    var published by remember { mutableStateOf<String?>(null) }
    val completion = rememberLazyListState()
    // Fokusziele: Kopf nach Speichern/Rückgängig, Fehlermeldung bei Problemzuständen.
    val saveNote = remember { FocusRequester() }
    // saveNote is attached to the turn heading and problem to the status text, both in
    // KniffelEditorHeader.
    val problem = remember { FocusRequester() }
    // Maps each controller status to the sentence shown in the header. Only Ready depends on the
    // draft: it is final once the game is finished, a neutral prompt while the draft has no die
    // and no category, and "not saved yet" as soon as either is set.
    val status = when (model.status) {
        KniffelStatus.Ready -> if (state.finishState == KniffelFinish.finished) resources.getString(R.string.score_confirmed_final_result)
        // Noch kein Würfel gesetzt und keine Wertung gewählt.
        else if (draft.dice.all { d -> d == null } && draft.category == null) resources.getString(R.string.score_confirmed_game_state_choose_the_next_final_result)
        else resources.getString(R.string.score_not_saved_yet)
        KniffelStatus.Offline -> resources.getString(R.string.score_offline_draft_stays_on_this_device)
        // After a save, the text names the next player from nextTurn, or says the game is finished
        // when nextTurn is null.
        KniffelStatus.Saved -> resources.getString(R.string.score_turn_confirmed, if (next != null) resources.getString(R.string.score_player_turn, name(next.playerId)) else resources.getString(R.string.score_game_finished))
        KniffelStatus.Undone -> resources.getString(R.string.score_last_turn_undone_game_open_again_dice_are_only)
        // If nextTurn is null, name(null) yields an empty string for the placeholder.
        KniffelStatus.Conflict -> resources.getString(R.string.score_game_state_changed_your_draft_is_kept_it_is, name(next?.playerId))
        KniffelStatus.Uncertain -> resources.getString(R.string.score_save_not_confirmed_yet_check_only_the_same_request)
        KniffelStatus.Invalid -> resources.getString(R.string.score_input_not_accepted_please_check_the_marked_field)
        KniffelStatus.StorageError -> resources.getString(R.string.score_draft_could_not_be_saved_safely_on_this_device)
        KniffelStatus.Unsupported -> resources.getString(R.string.score_the_game_state_does_not_match_this_rules_contract)
        KniffelStatus.ReadOnly -> resources.getString(R.string.score_view_only_write_permission_or_native_access_is_missing)
    }

    // Keyed on the controller instance, so load runs once per controller, not on every
    // recomposition.
    LaunchedEffect(model) { model.load() }
    // Reruns on every status change. The list is scrolled to item 0 first so the header that holds
    // both focus targets is composed before requestFocus is called. Statuses such as Ready,
    // Offline or ReadOnly move neither scroll nor focus.
    LaunchedEffect(model.status) {
        // Nach jedem Statuswechsel nach oben scrollen und den passenden Hinweis fokussieren.
        if (model.status in listOf(KniffelStatus.Saved, KniffelStatus.Undone)) {
            completion.scrollToItem(0)
            saveNote.requestFocus()
        }
        if (model.status in listOf(KniffelStatus.Conflict, KniffelStatus.Invalid, KniffelStatus.Uncertain, KniffelStatus.StorageError)) {
            completion.scrollToItem(0)
            problem.requestFocus()
        }
    }
    // The handler is always enabled, so the system back gesture is consumed even when canLeave is
    // false; it then does nothing. Otherwise it opens the shared dialog with the "pause" target.
    BackHandler { if (model.canLeave) paused = "pause" }

    // Nur fünf gesetzte Würfel gelten als vollständiger Wurf.
    val completeDice = draft.dice.takeIf { it.size == 5 && it.none { d -> d == null } }?.filterNotNull()
    // Die Vorschau kennt nur offene Felder des aktiven Spielers.
    val allowedCategories = active?.fields
        ?.filter { it.status == KniffelFieldStatus.open }
        ?.map { field -> field.category }
        ?: emptyList()
    // Fehler, wenn sich der vollständige Wurf in keines der offenen Felder eintragen lässt.
    val closureError = completeDice != null &&
        allowedCategories.isNotEmpty() &&
        allowedCategories.all { category ->
            runCatching {
                // Each open field of the active player is tried with the complete roll, and a
                // thrown exception counts as "does not fit". closureError is true only if every
                // open field fails. For example, with three open fields where all three throw, the
                // flag is true, but if one returns a result it is false. active is non-null here
                // because allowedCategories can only be non-empty when active was found.
                KniffelReducer.evaluate(
                    completeDice,
                    category,
                    KniffelMode.score,
                    active!!.fiveKindCount,
                    allowedCategories,
                )
            }.isFailure
        }

    // Schriftskalierung bis 130 % gilt als normale Schrift.
    val normalFont = LocalDensity.current.fontScale <= 1.3f
    // imePadding keeps the lists above the soft keyboard. The constraints scope supplies maxWidth
    // for the side-by-side decision.
    BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
        // The setters are passed down as lambdas so the editor rows can open the die, pause and
        // note dialogs that live in this composable.
        KniffelQualifiedPanels(
            normalFont = normalFont,
            completion = completion,
            resources = resources,
            next = next,
            names = names,
            state = state,
            status = status,
            model = model,
            scope = scope,
            draft = draft,
            enabled = enabled,
            setChoice = { choice = it },
            active = active,
            closureError = closureError,
            completeDice = completeDice,
            allowedCategories = allowedCategories,
            saveNote = saveNote,
            problem = problem,
            setPaused = { paused = it },
            setPublished = { published = it },
        )
    }

    // `choice` is cleared before `editDieValue` is launched, so the dialog closes at once and a
    // second tap cannot send the same entry while `editDieValue` suspends.
    choice?.let { category ->
        AlertDialog(
            onDismissRequest = { choice = null },
            title = { DieLabel(resources, category) },
            text = {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    (1..6).forEach { digit ->
                        Button(
                            onClick = {
                                choice = null
                                scope.launch { editDieValue(model, category, digit, choiceState) }
                            },
                            modifier = Modifier
                                .sizeIn(minWidth = 56.dp, minHeight = 56.dp)
                                .clearAndSetSemantics {
                                    // clearAndSetSemantics drops the button's own semantics, so
                                    // the spoken description and the click action must be
                                    // redefined here. The action repeats the visual onClick and
                                    // returns true to report the click as handled. The value held
                                    // in choice is passed as the die index, which
                                    // numberDescription speaks as index + 1.
                                    contentDescription = numberDescription(resources, digit, category)
                                    onClick {
                                        choice = null
                                        scope.launch { editDieValue(model, category, digit, choiceState) }
                                        true
                                    }
                                },
                        ) {
                            dieValueButton(resources, digit)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { choice = null },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) { Text(resources.getString(R.string.score_cancel)) }
            },
        )
    }
    // Opened through setPublished from the editor items. Dismissing or confirming only clears the
    // message; no controller action runs.
    published?.let { message ->
        AlertDialog(
            onDismissRequest = { published = null },
            title = { Text(resources.getString(R.string.score_kniffel_note)) },
            text = { Text(message) },
            confirmButton = {
                TextButton(
                    onClick = { published = null },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) { Text(resources.getString(R.string.score_understood)) }
            },
        )
    }
    // The target is one of "review", "undo", "discard" or "pause", and any other string gets the
    // pause wording. On confirm, the dialog closes first and the action is launched. For "pause",
    // onBack runs at once without waiting, and KniffelController.pause does nothing for that
    // target.
    paused?.let { target ->
        AlertDialog(
            onDismissRequest = { paused = null },
            title = {
                Text(
                    when (target) {
                        "review" -> resources.getString(R.string.score_review_draft_against_current_state)
                        "undo" -> resources.getString(R.string.score_undo_the_last_turn)
                        "discard" -> resources.getString(R.string.score_permanently_discard_local_draft)
                        else -> resources.getString(R.string.score_take_a_break)
                    },
                )
            },
            text = {
                Text(
                    when (target) {
                        "review" -> resources.getString(R.string.score_your_dice_are_kept_the_current_revision_is_adopted)
                        "undo" -> resources.getString(R.string.score_only_the_last_confirmed_turn_is_removed_bonuses_and)
                        "discard" -> resources.getString(R.string.score_the_local_file_will_be_deleted_unsent_input_will)
                        else -> resources.getString(R.string.score_your_draft_stays_on_this_device_for_this_account)
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        paused = null
                        scope.launch { model.pause(target) }
                        // Only the break leaves the screen; review, undo and discard stay on it.
                        if (target == "pause") onBack()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) { Text(resources.getString(R.string.score_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { paused = null },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) { Text(resources.getString(R.string.score_cancel)) }
            },
        )
    }
}

// Known player name, or the generic person label with the id ("–" when there is no id).
internal fun kniffelPlayerName(names: Map<Long, String>, resources: Resources, id: Long?): String =
    names[id] ?: resources.getString(R.string.score_person, id ?: "\u2013")

/**
 * A thin forwarder that sets the shared pending target. The dialog in KniffelContent opens because
 * that target is now non-null.
 */
private fun setPendingConfirmation(state: (String?) -> Unit, value: String) = state(value)

// Runs the action confirmed in the shared dialog; "pause" runs nothing, the dialog then leaves.
private suspend fun KniffelController.pause(target: String) {
    // Targets without a branch, including "pause", run no action.
    when (target) {
        "review" -> reviewDraft(this)
        "undo" -> undoLastTurn(this)
        "discard" -> discardUnreadableDraft(this)
    }
}

// Spoken text of a value button in the die dialog: the one-based die and the value it would get.
private fun numberDescription(resources: Resources, digit: Int, index: Int): String =
    resources.getQuantityString(R.plurals.score_die_pips, scorePluralQuantity(digit), index + 1, digit)

// Editor column, plus the overview beside it when the screen is wide enough and side by side is allowed.
@Composable
internal fun BoxWithConstraintsScope.KniffelQualifiedPanels(
    normalFont: Boolean,
    completion: LazyListState,
    resources: Resources,
    next: KniffelNextTurn?,
    names: Map<Long, String>,
    state: KniffelState,
    status: String,
    model: KniffelController,
    scope: CoroutineScope,
    draft: KniffelInput,
    enabled: Boolean,
    setChoice: (Int?) -> Unit,
    active: KniffelPlayer?,
    closureError: Boolean,
    completeDice: List<Int>?,
    allowedCategories: List<KniffelCategory>,
    saveNote: FocusRequester,
    problem: FocusRequester,
    setPaused: (String?) -> Unit,
    setPublished: (String?) -> Unit,
) {
    // Both conditions must hold. For example, a 900 dp wide screen at font scale 1.5 still gets a
    // single column with the overview inline.
    val sideBySide = maxWidth >= 840.dp && normalFont
    // With only the editor present, its weight of 1 gives it the full row width.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Only the editor uses `completion`, so the overview column keeps its own scroll position.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("kniffel-editor"),
            state = completion,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // These are positional, and the parameter names change on the way: saveNote becomes
            // firstFocus, status becomes label, setPaused becomes confirmation, setChoice becomes
            // diceState, closureError becomes mustCross and setPublished becomes entryState.
            // Reordering either list silently swaps values of the same type.
            kniffelEditorItems(
                sideBySide, next, state, resources, saveNote, names, status, problem, model, scope,
                setPaused, draft, enabled, setChoice, active, closureError, completeDice,
                allowedCategories, setPublished,
            )
        }
        // Editor and overview weights of 1 to 0.8 give the overview about 0.8 / 1.8, or 44 %, of
        // the row.
        if (sideBySide) {
            LazyColumn(
                modifier = Modifier.weight(0.8f).testTag("kniffel-overview"),
                contentPadding = PaddingValues(16.dp),
            ) {
                // The whole overview is one item, so it is composed in full rather than lazily row
                // by row.
                item { KniffelOverview(state, names) }
            }
        }
    }
}

/**
 * Builds the editor list in a fixed order. Item 0 is always the header, which the status effect
 * scrolls back to. Next come the inline overview when there is no side column, then the draft,
 * five dice, one row per category and the preview, all while a turn is open. The list ends with
 * the history heading, the undo button and the confirmed turns.
 */
private fun LazyListScope.kniffelEditorItems(
    sideBySide: Boolean,
    turn: KniffelNextTurn?,
    state: KniffelState,
    resources: Resources,
    firstFocus: FocusRequester,
    names: Map<Long, String>,
    label: String,
    secondFocus: FocusRequester,
    controller: KniffelController,
    scope: CoroutineScope,
    confirmation: (String?) -> Unit,
    input: KniffelInput,
    diceEditable: Boolean,
    diceState: (Int?) -> Unit,
    player: KniffelPlayer?,
    mustCross: Boolean,
    completeDice: List<Int>?,
    openCategories: List<KniffelCategory>,
    entryState: (String?) -> Unit,
) {
    // The header must stay the first item, because scrollToItem(0) is what brings the focus
    // targets into composition.
    item {
        KniffelEditorHeader(resources, turn, firstFocus, state, names, label, secondFocus, controller, scope, confirmation)
    }
    // Without the side column the overview is shown inline.
    if (!sideBySide) {
        // This is the same overview as in the side column, shown inline only when the side column
        // is hidden.
        item { KniffelOverview(state, names) }
    }
    // When the game is finished, nextTurn is null and no input items are shown; only the header,
    // the overview and the history remain.
    if (turn != null) {
        item { DraftItem(resources, input, turn, controller, scope, names) }
        // The five indices 0 to 4 address the draft's dice. Each index passes the item count and
        // the index to the item builder.
        val dice = (0..4).toList()
        // KniffelDieItem returns a function that is invoked with the item scope and this index.
        items(dice.size) { index ->
            KniffelDieItem(dice, input, controller, resources, diceEditable, diceState)(this, index)
        }
        // Every category is listed in declaration order; the complete dice and the open categories
        // decide what each row allows.
        val categories = KniffelCategory.entries.toList()
        // One row per declared category, thirteen in KniffelCategory.label's order, built the same
        // way as the die items.
        items(categories.size) { index ->
            KniffelCategoryItem(
                categories, resources, player, mustCross, completeDice, controller, scope, input,
                openCategories, entryState,
            )(this, index)
        }
        item { PreviewItem(controller, resources, input, player, scope, names) }
    }
    // The heading and the undo button share one item, so they always scroll together.
    item {
        Text(
            resources.getString(R.string.score_confirmed_history),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        // Undo only opens the shared confirmation with the "undo" target. It is enabled by the
        // controller's canUndo.
        Button(
            onClick = { setPendingConfirmation(confirmation, "undo") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("kniffel-undo"),
            enabled = controller.canUndo,
        ) {
            Text(resources.getString(R.string.score_undo_last_turn))
        }
    }
    // The history shows state.turns in reverse order.
    val history = state.turns.reversed()
    // Turn ids serve as stable keys, so they must be unique within the list. LazyColumn rejects
    // duplicate keys with an exception.
    items(history.size, key = { history[it].turnId }) { index ->
        KniffelTurnItem(this, index, history, resources, state, names, entryState)
    }
}

// Head of the editor: title, whose turn it is, progress, seating order, the status text, the
// server's field error and the pause, retry, discard, review and reload actions, then the winners.
@Composable
private fun KniffelEditorHeader(
    resources: Resources,
    turn: KniffelNextTurn?,
    firstFocus: FocusRequester,
    state: KniffelState,
    names: Map<Long, String>,
    label: String,
    secondFocus: FocusRequester,
    controller: KniffelController,
    scope: CoroutineScope,
    confirmation: (String?) -> Unit,
) {
    // Ids with no matching player fall back to the generic person label instead of failing.
    fun name(id: Long): String = kniffelPlayerName(names, resources, id)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A fixed title; it does not depend on the game state.
        Text(
            text = resources.getString(R.string.score_kniffel_standard_schmidt_49203),
            style = MaterialTheme.typography.titleLarge,
        )
        // This is the focus target after Saved and Undone. It must be focusable to accept
        // requestFocus, and the polite live region announces round and player changes without
        // interrupting speech.
        Text(
            text =
                if (turn == null) {
                    resources.getString(R.string.score_game_finished_kniffelcontent)
                } else {
                    // Fills in the next player's name and the round number from nextTurn.
                    resources.getString(
                        R.string.score_round_of_13,
                        name(turn.playerId),
                        turn.roundNumber,
                    )
                },
            modifier = Modifier.focusRequester(firstFocus).focusable().semantics {
                heading()
                liveRegion = LiveRegionMode.Polite
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        // With a turn open, the summary shows the next player's filled fields against the whole
        // game. For example, 3 participants give 3 × 13 = 39 turns in total. first throws
        // NoSuchElementException if that player is missing from state.players.
        val summary =
            turn?.let {
                val player = state.players.first { player -> player.playerId == it.playerId }
                resources.getString(
                    R.string.score_of_13_fields_filled_of_turns_in_total,
                    player.filled,
                    state.turns.size,
                    state.participantIds.size * 13,
                )
            } ?: resources.getQuantityString(
                R.plurals.score_all_sheets_complete_confirmed_turns,
                scorePluralQuantity(state.turns.size),
                state.turns.size,
            )
        // Without an open turn, the summary instead counts confirmed turns in the plural form.
        Text(summary)
        // The seating order shows only before the first confirmed turn. participantIds.first()
        // requires at least one participant and throws on an empty list.
        if (state.turns.isEmpty()) {
            Text(
                resources.getString(
                    R.string.score_seating_order_starting_player,
                    state.participantIds.joinToString { name(it) },
                    name(state.participantIds.first()),
                ),
            )
        }
        // This is the focus target for Conflict, Invalid, Uncertain and StorageError. Its live
        // region announces each new status text.
        Text(
            label,
            modifier = Modifier.focusRequester(secondFocus).focusable().semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
        // Maps the server's error code to a sentence; any code not listed gets the generic "turn
        // not accepted" text.
        controller.fieldError?.let { fieldError ->
            val message =
                when (fieldError.code) {
                    "NOT_YOUR_TURN" -> resources.getString(R.string.score_it_is_another_person_s_turn_please_check_the)
                    "CATEGORY_FILLED" -> resources.getString(R.string.score_this_field_is_now_filled_please_choose_an_empty)
                    "CATEGORY_NOT_ELIGIBLE" -> resources.getString(R.string.score_the_roll_does_not_match_this_field_please_check)
                    "CROSS_NOT_ALLOWED" -> resources.getString(R.string.score_a_free_field_still_matches_for_positive_points_crossing)
                    else -> resources.getString(R.string.score_this_turn_was_not_accepted_please_check_person_dice)
                }
            // The error semantics let accessibility services report the message as an error.
            Text(
                text = message,
                modifier = Modifier.semantics { error(message) },
            )
        }
        // Only records the request; the pause itself waits for confirmation of
        // the pending action.
        Button(
            onClick = { setPendingConfirmation(confirmation, "pause") },
            enabled = controller.canLeave,
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(resources.getString(R.string.score_pause_keep_draft)) }
        // For a storage error, the same button either rereads the draft file or saves the draft
        // again, as needsFileRecovery decides. Its label follows that flag.
        if (controller.status == KniffelStatus.StorageError) {
            Button(
                onClick = { scope.launch(block = KniffelRecoverOrRetry(controller)) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    resources.getString(
                        if (controller.needsFileRecovery) R.string.score_read_file_again else R.string.score_save_draft_again,
                    ),
                )
            }
        }
        // Discard appears only for a storage error and is disabled while the controller is busy.
        // It only opens the confirmation with the "discard" target.
        if (controller.status == KniffelStatus.StorageError) {
            TextButton(
                onClick = { setPendingConfirmation(confirmation, "discard") },
                enabled = !controller.busy,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(resources.getString(R.string.score_discard_local_draft)) }
        }
        // This runs KniffelRetryPending directly, with no confirmation dialog.
        if (controller.canRetry) {
            Button(
                onClick = { scope.launch(block = KniffelRetryPending(controller)) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(resources.getString(R.string.score_check_save_again)) }
        }
        // Review only opens the shared confirmation; reviewDraft runs after the user confirms.
        if (controller.canReview) {
            Button(
                onClick = { setPendingConfirmation(confirmation, "review") },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(resources.getString(R.string.score_review_draft)) }
        }
        // Reload is always shown but is disabled while the controller is busy.
        TextButton(
            onClick = { scope.launch(block = KniffelLoad(controller)) },
            enabled = !controller.busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(resources.getString(R.string.score_load_current_game_state)) }
        // More than one winner id selects the joint-winners wording. The names are joined with the
        // default ", " separator.
        if (state.winnerIds.isNotEmpty()) {
            val lead =
                resources.getString(
                    if (state.winnerIds.size > 1) {
                        R.string.score_joint_winners
                    } else {
                        R.string.score_won
                    },
                )
            Text(
                resources.getString(
                    R.string.score_title_value,
                    lead,
                    state.winnerIds.joinToString { name(it) },
                ),
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

// Overview section: lists the standings, each player's totals and, for the expanded player, the score fields.
@Composable
private fun KniffelOverview(state: KniffelState, names: Map<Long, String>) {
    // Reads the resources itself instead of receiving them, since it is called from two places.
    val resources = LocalResources.current
    // Holds the one player whose fields are expanded. It is saved across configuration changes,
    // and null means none is expanded.
    var fieldPlayer by rememberSaveable { mutableStateOf<Long?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            resources.getString(R.string.score_sheet_overview),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        // Rows follow the standings order, not the seating order. first throws if a standing
        // refers to a player missing from state.players.
        state.standings.forEach { standing ->
            val player = state.players.first { it.playerId == standing.playerId }
            val totals = player.totals
            // Tapping the expanded player collapses it, and tapping another player moves the
            // expansion to that player.
            OutlinedButton(
                // Toggles the field list of this player.
                onClick = { fieldPlayer = if (fieldPlayer == player.playerId) null else player.playerId },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                // The plural form follows the total points. An unknown player falls back to the
                // raw id as the name argument.
                Text(
                    resources.getQuantityString(
                        R.plurals.score_points_13_fields_rank,
                        scorePluralQuantity(totals.total),
                        names[player.playerId] ?: player.playerId,
                        totals.total,
                        player.filled,
                        standing.rank,
                    ),
                )
            }
            // Shows the same player's totals broken down into upper sum, upper bonus, lower sum,
            // repeat bonus and total.
            Text(
                resources.getString(
                    R.string.score_upper_section_bonus_lower_section_extra_bonuses,
                    totals.upper,
                    totals.upperBonus,
                    totals.lower,
                    totals.repeatBonus,
                    totals.total,
                ),
            )
            // Only the expanded player's fields are listed, in the order of player.fields.
            if (fieldPlayer == player.playerId) {
                player.fields.forEach { field ->
                    val categoryName = field.category.label(resources)
                    // Open and crossed fields get fixed wording, and every other status shows its
                    // points in the plural form.
                    val value = when (field.status) {
                        KniffelFieldStatus.open -> resources.getString(R.string.score_open_field)
                        KniffelFieldStatus.crossed -> resources.getString(R.string.score_crossed_zero)
                        else -> resources.getQuantityString(
                            R.plurals.score_points_kniffelcontent_text,
                            scorePluralQuantity(field.points),
                            field.points,
                        )
                    }
                    // Each field is one line combining its category label and its value text.
                    Text(resources.getString(R.string.score_title_value, categoryName, value))
                }
            }
        }
    }
}
