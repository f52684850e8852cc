/*
 * Shows one player as a full-width row, at least 48dp tall, that acts as a single radio option.
 * Tapping anywhere on the row calls onSelect, but only while enabled is true. The selected flag
 * comes from the caller and is not changed here.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.shared.displayValue

/** Whole-row radio semantics for selecting the phase-out player. */
@Composable
fun PhaseOutSelection(
    name: String,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    // These resources are read from the composition and are used for both string lookups in the
    // label.
    val resources = LocalResources.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With onClick set to null, the button does not handle taps, and its semantics are cleared
        // so it is not announced on its own. The row's selectable modifier carries the radio role
        // and the selected state, so accessibility services see one option instead of two.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.clearAndSetSemantics {}, enabled = enabled)
        // Passes the name through displayValue and then into the feature_all_cards_played string.
        // The weight(1f) lets the text fill the width left after the button and the 12dp gap.
        Text(resources.getString(R.string.feature_all_cards_played, displayValue(resources, name)), modifier = Modifier.weight(1f))
    }
}
