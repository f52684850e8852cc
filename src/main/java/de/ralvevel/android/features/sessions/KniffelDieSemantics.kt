/*
 * Supplies accessibility semantics for one die: a one-based description with its value or
 * open-field text, the button role, a disabled flag when not editable, and a click action. The
 * click action opens the value dialog only while the controller allows editing.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import de.ralvevel.android.R

internal class KniffelDieSemantics(
    private val resources: Resources,
    private val index: Int,
    private val value: Int?,
    private val editable: Boolean,
    private val model: KniffelController,
    private val selectedDie: (Int?) -> Unit,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription =
            resources.getString(
                R.string.score_die_of_5_value_change,
                index + 1,
                value ?: resources.getString(R.string.score_open_field),
            )
        semantics.role = Role.Button
        if (!editable) semantics.disabled()
        semantics.onClick {
            // Returning false reports the click as not handled, and this check is separate from
            // the editable flag above.
            if (!model.canEdit) return@onClick false
            selectDie(selectedDie, index)
            true
        }
    }
}
