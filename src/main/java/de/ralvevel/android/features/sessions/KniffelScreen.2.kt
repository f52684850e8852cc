package de.ralvevel.android.features.sessions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelFieldStatus
import de.ralvevel.android.core.model.KniffelFinish
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.scoring.KniffelReducer
import kotlinx.coroutines.launch

@Composable
fun KniffelContent(model: KniffelController, onBack: () -> Unit = {}) {
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val state = model.state
    val draft = model.record.draft
    val enabled = model.canEdit
    // Ids are widened to Long so they match the `playerId` lookups below.
    val names = model.record.snapshot.players.associate { it.id.toLong() to it.name }

    // A null id or an id without a player gives an empty name.
    fun name(id: Long?): String = id?.let { names[it] } ?: ""

    val next = state.nextTurn
    // This is null when the draft's player is not in the current state, which leaves the previews
    // empty.
    val active = state.players.firstOrNull { it.playerId == draft.playerId }
    // Only `choice` survives a configuration change, while the `paused` and `published` dialogs
    // are lost on recreation.
    var choice by rememberSaveable { mutableStateOf<Int?>(null) }
    var paused by remember { mutableStateOf<String?>(null) }
    var published by remember { mutableStateOf<String?>(null) }
    val completion = rememberLazyListState()
    // Fokusziele: Kopf nach Speichern/Rückgängig, Fehlermeldung bei Problemzuständen.
    val saveNote = remember { FocusRequester() }
    val problem = remember { FocusRequester() }
    val status = when (model.status) {
        // A finished game takes precedence over the draft check, so an empty draft still shows the
        // final-result text.
        KniffelStatus.Ready -> if (state.finishState == KniffelFinish.finished) resources.getString(R.string.score_confirmed_final_result)
        // Noch kein Würfel gesetzt und keine Wertung gewählt.
        else if (draft.dice.all { d -> d == null } && draft.category == null) resources.getString(R.string.score_confirmed_game_state_choose_the_next_final_result)
        else resources.getString(R.string.score_not_saved_yet)
        KniffelStatus.Offline -> resources.getString(R.string.score_offline_draft_stays_on_this_device)
        // With no next turn, this shows the game-finished text instead of a player name.
        KniffelStatus.Saved -> resources.getString(R.string.score_turn_confirmed, if (next != null) resources.getString(R.string.score_player_turn, name(next.playerId)) else resources.getString(R.string.score_game_finished))
        KniffelStatus.Undone -> resources.getString(R.string.score_last_turn_undone_game_open_again_dice_are_only)
        KniffelStatus.Conflict -> resources.getString(R.string.score_game_state_changed_your_draft_is_kept_it_is, name(next?.playerId))
        KniffelStatus.Uncertain -> resources.getString(R.string.score_save_not_confirmed_yet_check_only_the_same_request)
        KniffelStatus.Invalid -> resources.getString(R.string.score_input_not_accepted_please_check_the_marked_field)
        KniffelStatus.StorageError -> resources.getString(R.string.score_draft_could_not_be_saved_safely_on_this_device)
        KniffelStatus.Unsupported -> resources.getString(R.string.score_the_game_state_does_not_match_this_rules_contract)
        KniffelStatus.ReadOnly -> resources.getString(R.string.score_view_only_write_permission_or_native_access_is_missing)
    }

    // Loading runs once for each controller instance.
    LaunchedEffect(model) { model.load() }
    // This only reruns when the status value changes, so reaching the same status twice in a row
    // does not scroll or refocus again. Ready, Offline, Unsupported and ReadOnly leave scroll and
    // focus as they are.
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
    // Back is always intercepted. While `canLeave` is false, pressing back does nothing.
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
                // Every open field is tried and any exception counts as "not allowed", so the
                // error only shows when no open field accepts the roll. If there are no open
                // fields or no complete roll, the error is false. The `active!!` cannot fail here
                // because a null `active` leaves `allowedCategories` empty.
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
    // `imePadding` keeps the panels above the on-screen keyboard.
    BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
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

    // `choice` is cleared before `publish` is launched, so the dialog closes at once and a second
    // tap cannot send the same entry while `publish` suspends.
    choice?.let { category ->
        AlertDialog(
            onDismissRequest = { choice = null },
            title = { KniffelScoreChoiceTitle(resources, category) },
            text = {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    (1..6).forEach { digit ->
                        Button(
                            onClick = {
                                choice = null
                                scope.launch { model.publish(KniffelOperation.enterCategory(category, digit)) }
                            },
                            modifier = Modifier
                                .sizeIn(minWidth = 56.dp, minHeight = 56.dp)
                                .clearAndSetSemantics {
                                    contentDescription = numberDescription(resources, digit, category)
                                    // `clearAndSetSemantics` drops the button's own click action,
                                    // so the accessibility click repeats the same steps and
                                    // returns true to report it as handled.
                                    onClick {
                                        choice = null
                                        scope.launch { model.publish(KniffelOperation.enterCategory(category, digit)) }
                                        true
                                    }
                                },
                        ) {
                            // The visible glyph shows the same digit that the content description
                            // announces.
                            NumberGlyph(digit = digit, label = digit.toString())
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
    // The message comes from the panels through `setPublished` and stays until it is acknowledged
    // or dismissed.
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
    // Targets "review", "undo" and "discard" pick their own texts, and any other value (the back
    // handler uses "pause") gets the break texts.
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
                        onBack()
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
