/*
 * Renders an editable form for one player's Flip 7 round and reports each edit upward as a
 * function from the old draft to the new one, so the caller applies it to whatever draft it holds
 * at that moment. The outcome choice decides what follows: "bust" shows only a hint, while
 * "scored" opens the number chips, the modifier chips and the doubling and empty-hand toggles.
 * Once an outcome is set, a points preview is recomputed from the draft through flip7Calculation
 * on every recomposition. ScoreBooleanField draws the yes/no rows for those toggles.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.scoring.Flip7PlayerDraft
import de.ralvevel.android.core.scoring.flip7Calculation

/*
 * Editor for one player's Flip 7 round: the outcome choice, the number chips,
 * the modifier chips, the bonus toggles and a preview of the calculated points.
 */
@Composable
fun Flip7PlayerEditor(name: String, draft: Flip7PlayerDraft, enabled: Boolean, onChange: ((Flip7PlayerDraft) -> Flip7PlayerDraft) -> Unit) {
    // Resources are read once here so the chip labels can use plural and formatted strings inside
    // their label lambdas.
    val resources = LocalResources.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // selectableGroup lets accessibility services treat the two outcome choices as one set of
        // exclusive options.
        Column(modifier = Modifier.selectableGroup()) {
            // The outcome is a plain string, so a draft whose outcome is null selects neither
            // choice and shows none of the sections below.
            Flip7Choice(stringResource(R.string.f7_outcome_named, name, stringResource(R.string.f7_keep)), draft.outcome == "scored", enabled) { onChange { it.copy(outcome = "scored") } }
            Flip7Choice(stringResource(R.string.f7_outcome_named, name, stringResource(R.string.f7_bust)), draft.outcome == "bust", enabled) { onChange { it.copy(outcome = "bust") } }
        }
        if (draft.outcome == "bust") Text(stringResource(R.string.f7_bust_hint))
        if (draft.outcome == "scored") {
            Text(stringResource(R.string.f7_numbers))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Thirteen chips, for the numbers 0 through 12 inclusive.
                for (number in 0..12) {
                    val numberDescription = stringResource(R.string.f7_number, name, number)
                    val selectedNumber = number in draft.numberCards
                    // onClick re-checks membership and the limit on current, the draft handed to
                    // the updater, not on the draft this chip was drawn from. Adding a number
                    // resets emptyNumbersConfirmed, because that confirmation only concerns an
                    // empty hand. Example: with seven numbers chosen, tapping an unselected 5
                    // returns current unchanged, and that chip is already disabled because enabled
                    // needs membership or fewer than seven numbers.
                    FilterChip(
                        selected = selectedNumber,
                        onClick = { onChange { current -> if (number in current.numberCards) current.copy(numberCards = current.numberCards - number) else if (current.numberCards.size < 7) current.copy(numberCards = current.numberCards + number, emptyNumbersConfirmed = false) else current } },
                        label = { Text(if (number == 0) "0" else resources.getQuantityString(R.plurals.f7_number_chip, number, number)) },
                        modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = numberDescription },
                        enabled = enabled && (number in draft.numberCards || draft.numberCards.size < 7)
                    )
                }
            }
            // This row appears only while no number is chosen, and removing the last number leaves
            // the flag at whatever value it had.
            if (draft.numberCards.isEmpty()) ScoreBooleanField(stringResource(R.string.f7_empty, name), stringResource(R.string.f7_empty_hint), draft.emptyNumbersConfirmed, enabled) { checked -> onChange { it.copy(emptyNumbersConfirmed = checked) } }
            Text(stringResource(R.string.f7_modifiers))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Modifier values are stored as given; 10 is labelled with the x2 string instead
                // of a plus label, but the stored value stays 10.
                for (value in listOf(2, 4, 6, 8, 10)) {
                    val modifierDescription = stringResource(R.string.f7_modifier, name, value)
                    val selected = value in draft.plusCards
                    // These chips are not disabled by the five-card limit; they follow only the
                    // editor's enabled flag.
                    FilterChip(
                        selected = selected,
                        onClick = { onChange { current -> if (selected) current.copy(plusCards = current.plusCards - value) else if (current.plusCards.size < 5) current.copy(plusCards = current.plusCards + value) else current } },
                        label = { Text(if (value == 10) stringResource(R.string.f7_modifier_plus_x2) else resources.getString(R.string.f7_modifier_plus, value)) },
                        modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = modifierDescription },
                        enabled = enabled
                    )
                }
            }
            ScoreBooleanField(stringResource(R.string.f7_double, name), stringResource(R.string.f7_double_hint), draft.doubleNumbers, enabled) { checked -> onChange { it.copy(doubleNumbers = checked) } }
        }
        // The preview appears for both outcomes and is recalculated from the draft each time the
        // editor recomposes.
        if (draft.outcome != null) {
            val calculation = flip7Calculation(draft.entry(1))
            Text(stringResource(R.string.f7_preview, name), style = MaterialTheme.typography.titleSmall)
            // The five values fill the formatted string in this order: number sum, multiplied sum,
            // modifier sum, Flip 7 bonus, then total points.
            Text(stringResource(R.string.f7_calculation, calculation.numberSum, calculation.multipliedSum, calculation.modifierSum, calculation.flip7Bonus, calculation.points))
        }
    }
}

// A yes/no field with its hint. The whole row is one touch target and one accessibility node, so
// the checkbox has no handler of its own and a tap cannot toggle twice.
@Composable
private fun ScoreBooleanField(label: String, hint: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The minimum height of 48dp keeps the whole row a full-size touch target, even for a short
    // label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                enabled = enabled,
                onValueChange = onChange,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, onCheckedChange = null, enabled = enabled)
        // The weight gives the text column the remaining width, so a long hint wraps and does not
        // push the checkbox aside.
        Column(Modifier.weight(1f)) {
            Text(label)
            Text(hint, style = MaterialTheme.typography.bodySmall)
        }
    }
}
