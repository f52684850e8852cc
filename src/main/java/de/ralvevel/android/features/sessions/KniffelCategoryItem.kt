/*
 * Renders one scoring-field row of the Kniffel sheet for a lazy list, chosen by index. A row may
 * first emit a section heading. It then looks up the player's field for that category and
 * evaluates the chosen dice against the category through KniffelReducer. The result becomes a
 * state text, which feeds the button label, the accessibility description and the remembered click
 * action.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelFieldStatus
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.model.KniffelPlayer
import de.ralvevel.android.core.scoring.KniffelInput
import de.ralvevel.android.core.scoring.KniffelReducer
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a row needs, so that the lazy list can call it with only the item scope and
 * index.
 */
internal class KniffelCategoryItem(
    private val items: List<KniffelCategory>,
    private val resources: Resources,
    private val person: KniffelPlayer?,
    private val mustCross: Boolean,
    private val fullDice: List<Int>?,
    private val model: KniffelController,
    private val work: CoroutineScope,
    private val input: KniffelInput,
    private val open: List<KniffelCategory>,
    private val explanation: (String?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val category = items[index]
        // The section headings sit inside the ones and three_kind rows. They scroll with the first
        // field of each section and appear only if that category is in items.
        if (category == KniffelCategory.ones) {
            Text(
                text = resources.getString(R.string.score_upper_section),
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
        } else if (category == KniffelCategory.three_kind) {
            Text(
                text = resources.getString(R.string.score_lower_section),
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // This is null when there is no player. With a player, first throws if no field has this
        // category.
        val field = person?.fields?.first { it.category == category }
        val mode = if (mustCross) KniffelMode.cross else KniffelMode.score
        // Without five chosen dice there is nothing to evaluate. Any exception from evaluate,
        // including one from the non-null assertion on person, ends as null, and the state text
        // then reports the dice as not matching.
        val scored = fullDice?.let {
            runCatching {
                KniffelReducer.evaluate(
                    dice = it,
                    category = category,
                    mode = mode,
                    fiveKindBefore = person!!.fiveKindCount,
                    open = open,
                )
            }.getOrNull()
        }
        // The order matters. A crossed or scored field keeps its recorded text whatever the dice
        // are, so the dice checks apply only to open fields. For example, a scored field holding
        // 25 points shows the filled plural text for 25 even when fullDice is null. The last
        // branch appends the extra-Kniffel text only when repeatBonus is above 0, and an empty
        // string otherwise.
        val state = when {
            field?.status == KniffelFieldStatus.crossed -> resources.getString(R.string.score_crossed_out_0_points)
            field?.status == KniffelFieldStatus.scored -> resources.getQuantityString(
                R.plurals.score_filled_points,
                scorePluralQuantity(field.points),
                field.points,
            )
            fullDice == null -> resources.getString(R.string.score_choose_five_dice_first)
            scored == null -> resources.getString(R.string.score_not_matching, category.condition(resources))
            // This branch is reached only when the dice matched in cross mode, and it shows the
            // cross-out text instead of points.
            mustCross -> resources.getString(R.string.score_cross_out_0_points)
            else -> resources.getQuantityString(
                R.plurals.score_points_kniffelcontent,
                scorePluralQuantity(scored.fieldPoints),
                scored.fieldPoints,
                if (scored.repeatBonus > 0) resources.getString(R.string.score_extra_kniffel_50) else "",
            )
        }
        // The action is rebuilt only when one of these keys changes. The explanation callback is
        // passed in but is not a key.
        val click = remember(model, scored, work, resources, category, state, input, mode) {
            KniffelCategoryAction(model, scored, work, resources, category, state, input, mode, explanation)
        }
        val buttonModifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("kniffel-category-${category.name}")
        val scoreSemantics = remember(input, category, resources, state) {
            kniffelCategorySemantics(input, category, resources, state)
        }
        // The semantics put the field name and state into one content description, while the
        // label's own texts stay as separate children.
        OutlinedButton(
            onClick = click,
            modifier = buttonModifier.semantics(mergeDescendants = false, properties = scoreSemantics),
        ) {
            CategoryLabel(
                category = category,
                resources = resources,
                state = state,
            )
        }
    }
}

// Announces the field with its current state; the field picked in the draft reads as selected.
private fun kniffelCategorySemantics(
    input: KniffelInput,
    category: KniffelCategory,
    resources: Resources,
    state: String,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = resources.getString(R.string.score_title_value, category.label(resources), state)
    selected = input.category == category
}

// Field name over the state text of the field for the current roll.
@Composable
private fun CategoryLabel(category: KniffelCategory, resources: Resources, state: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(category.label(resources), style = MaterialTheme.typography.titleMedium)
        Text(state)
    }
}
