package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelNextTurn
import de.ralvevel.android.core.model.KniffelPlayer
import de.ralvevel.android.core.model.KniffelState
import de.ralvevel.android.core.scoring.KniffelInput
import kotlinx.coroutines.CoroutineScope

// Known player name, or the generic person label with the id ("–" when there is no id).
internal fun kniffelPlayerName(names: Map<Long, String>, resources: Resources, id: Long?): String =
    names[id] ?: resources.getString(R.string.score_person, id ?: "\u2013")

private fun selectedDie(state: MutableState<Int?>): Int? = state.value

private fun pendingConfirmation(state: MutableState<String>): String = state.value

private fun pendingText(state: MutableState<String>): String = state.value

// Editor column, plus the overview beside it when the screen is wide enough and side by side is allowed.
@Composable
internal fun BoxWithConstraintsScope.KniffelLayout(
    wideLayoutEnabled: Boolean,
    listState: LazyListState,
    resources: Resources,
    turn: KniffelNextTurn?,
    names: Map<Long, String>,
    state: KniffelState,
    label: String,
    controller: KniffelController,
    scope: CoroutineScope,
    input: KniffelInput,
    diceEditable: Boolean,
    diceState: MutableState<Int?>,
    player: KniffelPlayer,
    categoriesEditable: Boolean,
    scorableCategories: List<KniffelCategory>,
    fixedCategories: List<KniffelCategory>,
    firstFocus: FocusRequester,
    secondFocus: FocusRequester,
    confirmation: MutableState<String>,
    entryState: MutableState<String>,
) {
    // Both conditions are needed: a wide screen with the flag off still gets the single inline
    // column.
    val sideBySide = maxWidth >= 840.dp && wideLayoutEnabled
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Only the editor uses listState, so the overview column keeps its own scroll position.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("kniffel-editor"),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            kniffelEditorItems(
                sideBySide, turn, state, resources, firstFocus, names, label, secondFocus, controller, scope,
                confirmation, input, diceEditable, diceState, player, categoriesEditable, scorableCategories,
                fixedCategories, entryState,
            )
        }
        if (sideBySide) {
            // Weights 1 to 0.8 split the width after the 16dp gap. At 900dp, 884dp remain: the
            // editor gets about 491dp and the overview about 393dp.
            LazyColumn(
                modifier = Modifier.weight(0.8f).testTag("kniffel-overview"),
                contentPadding = PaddingValues(16.dp),
            ) {
                // The whole overview is one item, so it is composed as a single block.
                item { KniffelOverview(state, names) }
            }
        }
    }
}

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
    confirmation: MutableState<String>,
    input: KniffelInput,
    diceEditable: Boolean,
    diceState: MutableState<Int?>,
    player: KniffelPlayer,
    categoriesEditable: Boolean,
    scorableCategories: List<KniffelCategory>,
    fixedCategories: List<KniffelCategory>,
    entryState: MutableState<String>,
) {
    item {
        KniffelEditorHeader(resources, turn, firstFocus, state, names, label, secondFocus, controller, scope, confirmation)
    }
    // Without the side column the overview is shown inline.
    if (!sideBySide) {
        item { KniffelOverview(state, names) }
    }
    // With no next turn, only the header, the inline overview and the history are shown.
    if (turn != null) {
        item { KniffelTurnSummary(resources, input, turn, controller, scope, names) }
        // One row per die, indices 0 to 4.
        items((0..4).toList()) { index ->
            KniffelDieRow(index, input, controller, resources, diceEditable, diceState)
        }
        // Every category is listed in declaration order; the scorable and fixed lists decide what
        // each row allows.
        items(KniffelCategory.entries.toList()) { category ->
            KniffelCategoryEntry(
                category, resources, player, categoriesEditable, scorableCategories, controller, scope, input,
                fixedCategories, entryState,
            )
        }
        item { KniffelTurnActions(controller, resources, input, player, scope, names) }
    }
    // The heading and the undo button share one item, so they always scroll together.
    item {
        Text(
            resources.getString(R.string.score_confirmed_history),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        // The button does not undo directly; it records "undo" as the pending confirmation, and
        // stays disabled while controller.canUndo is false.
        Button(
            onClick = { setPendingConfirmation(confirmation, "undo") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("kniffel-undo"),
            enabled = controller.canUndo,
        ) {
            Text(resources.getString(R.string.score_undo_last_turn))
        }
    }
    // Newest turns come first. Keying by turnId keeps each row's state with its turn when new
    // turns are added; turnIds must be unique in state.turns, since LazyColumn rejects duplicate
    // keys.
    items(state.turns.reversed(), key = { it.turnId }) { confirmedTurn ->
        KniffelHistoryEntry(confirmedTurn, resources, state, names, entryState)
    }
}
