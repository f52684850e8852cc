package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.scoring.Flip7Error
import de.ralvevel.android.core.scoring.Flip7Issue
import de.ralvevel.android.core.scoring.Flip7PlayerDraft
import de.ralvevel.android.core.scoring.flip7PlusCards
import de.ralvevel.android.shared.displayValue

private fun setControllerState(value: MutableState<Flip7Controller>, controller: Flip7Controller) {
    value.value = controller
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Flip7PlayerEditor(
    playerName: String,
    draft: Flip7PlayerDraft,
    enabled: Boolean,
    updateDraft: ((Flip7PlayerDraft) -> Flip7PlayerDraft) -> Unit,
) {
    // Read once here because the chip label lambdas format their values with it.
    val resources = LocalContext.current.resources
    Section(playerName) {
        Text(stringResource(R.string.f7_numbers), style = MaterialTheme.typography.labelLarge)
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            (0..7).forEach { number ->
                val label = stringResource(R.string.f7_number_value, playerName, number)
                // The minimum 48dp height keeps the chip tappable. The description includes the
                // player name so screen readers can tell apart the same number across players.
                FilterChip(
                    selected = draft.numberCards.contains(number),
                    onClick = { updateDraft { it.copy(numberCards = it.numberCards.toggle(number)) } },
                    enabled = enabled,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = label },
                    label = { Text(displayValue(resources, number)) },
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = draft.secondChance,
                    role = Role.Checkbox,
                    enabled = enabled,
                    onValueChange = { checked -> updateDraft { it.copy(secondChance = checked) } },
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clicks are handled only by the Row's toggleable, so the checkbox has no handler of
            // its own. The whole row is one touch target and one accessibility node, and a tap
            // cannot toggle twice.
            Checkbox(draft.secondChance, onCheckedChange = null, enabled = enabled)
            Text(stringResource(R.string.f7_second_chance))
        }
        Text(stringResource(R.string.f7_plus_cards), style = MaterialTheme.typography.labelLarge)
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips appear in the order of flip7PlusCards.
            flip7PlusCards.forEach { plus ->
                val label = stringResource(R.string.f7_plus, playerName, plus)
                FilterChip(
                    selected = draft.plusCards.contains(plus),
                    onClick = { updateDraft { it.copy(plusCards = it.plusCards.toggle(plus)) } },
                    enabled = enabled,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = label },
                    label = { Text(resources.getString(R.string.score_positive_value, plus)) },
                )
            }
        }
    }
}

// Removes the value if present, otherwise adds it and keeps the list sorted.
private fun List<Int>.toggle(value: Int): List<Int> =
    if (contains(value)) filterNot { it == value } else (this + value).sorted()

@Composable
private fun flip7IssueText(issue: Flip7Issue, participantNames: Map<Int, String>): String {
    val name = participantNames[issue.playerId].orEmpty()
    // Every issue string gets both format arguments, the player name and the number, even if it
    // uses neither. An unknown player id gives an empty name, and a null number is passed as 0.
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

private fun setContentTextState(value: MutableState<String>, text: String) {
    value.value = text
}
