/*
 * Renders one die button of a lazy list, where items holds die positions into the current input's
 * dice. The button's label, semantics and click handler are built from that position and its
 * value. The click handler is a KniffelSelectDie made from the position and the selectedDie
 * callback.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.core.scoring.KniffelInput

internal class KniffelDieItem(
    private val items: List<Int>,
    private val input: KniffelInput,
    private val model: KniffelController,
    private val resources: Resources,
    private val editable: Boolean,
    private val selectedDie: (Int?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyItemScope, index: Int) {
        // Each entry of items must be a valid index into input.dice.
        val die = items[index]
        val value = input.dice[die]
        // Whether the button is enabled follows the controller's canEdit, while editable reaches
        // only the semantics.
        val enabled = model.canEdit
        val dieModifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("kniffel-die-$die")
        // clearAndSetSemantics replaces the label's own semantics with these, so the button is
        // read as one node.
        val dieSemantics = remember(resources, die, value, editable, model, selectedDie) {
            KniffelDieSemantics(resources, die, value, editable, model, selectedDie)
        }
        val dieClick = remember(selectedDie, die) { KniffelSelectDie(die, selectedDie) }
        OutlinedButton(
            onClick = dieClick,
            modifier = dieModifier.clearAndSetSemantics(dieSemantics),
            enabled = enabled,
        ) {
            KniffelDieLabel(resources, die, value)
        }
    }
}
