/*
 * Renders one confirmed Kniffel turn as a full-width card in a lazy list. KniffelTurnItem takes
 * turns[index] and passes it to KniffelTurnCardContent. That function builds the result text and
 * shows the player, round, dice and field. Tapping the card passes a spoken-style summary to the
 * explanation callback.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.model.KniffelState
import de.ralvevel.android.core.model.KniffelTurn

/**
 * One card per turn in [KniffelContent]'s lazy list.
 */
@Composable
internal fun KniffelTurnItem(
    lazyItemScope: LazyItemScope,
    index: Int,
    turns: List<KniffelTurn>,
    resources: Resources,
    state: KniffelState,
    names: Map<Long, String>,
    explanation: (String?) -> Unit,
) {
    val turn = turns[index]
    Card(modifier = Modifier.fillMaxWidth()) {
        KniffelTurnCardContent(resources, turn, state, names, explanation)
    }
}

// One confirmed turn: who rolled in which round, the dice and the field with its points. A tap
// publishes the field's rule as an explanation.
@Composable
private fun KniffelTurnCardContent(
    resources: Resources,
    turn: KniffelTurn,
    state: KniffelState,
    names: Map<Long, String>,
    explanation: (String?) -> Unit,
) {
    // A crossed-out turn always shows the fixed zero-points text. Otherwise the plural points text
    // is shown, for example 25 points, and the extra-Kniffel text is appended when repeatBonus is
    // above 0.
    val result = if (turn.mode == KniffelMode.cross) {
        resources.getString(R.string.score_crossed_out_0_points)
    } else {
        resources.getQuantityString(R.plurals.score_filled_points, scorePluralQuantity(turn.fieldPoints), turn.fieldPoints) +
            if (turn.repeatBonus > 0) " " + resources.getString(R.string.score_extra_kniffel_50) else ""
    }
    // Computed once because the tap summary and the visible value row both use it.
    val category = turn.category.label(resources)
    // The summary combines the category, the result and the category's rule text.
    TextButton(
        onClick = {
            explanation(resources.getString(R.string.score_category_accessibility, category, result, turn.category.condition(resources)))
        },
        modifier = Modifier.fillMaxWidth().testTag("kniffel-turn-${turn.turnIndex}"),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(
                resources.getString(R.string.score_round_of_13, kniffelPlayerName(names, resources, turn.playerId), turn.roundNumber),
                style = MaterialTheme.typography.titleSmall,
            )
            // For example, dice 3, 3, 5 are shown as "3 3 5".
            Text(turn.dice.joinToString(" "))
            Text(resources.getString(R.string.score_title_value, category, result))
        }
    }
}
