/*
 * Handles a tap on a score category. If the controller allows editing and a value exists, it
 * launches an edit of the input, copied with this category and mode. Otherwise it passes an
 * accessibility explanation to the explanation callback, built from the category label, the given
 * text and the category's condition.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.scoring.KniffelInput
import de.ralvevel.android.core.scoring.KniffelValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KniffelCategoryAction(
    private val model: KniffelController,
    private val value: KniffelValue?,
    private val work: CoroutineScope,
    private val resources: Resources,
    private val category: KniffelCategory,
    private val text: String,
    private val input: KniffelInput,
    private val mode: KniffelMode,
    private val explanation: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The edit runs in the work scope, so invoke returns before the edit finishes.
        if (model.canEdit && value != null) work.launch {
            model.edit(input.copy(category = category, mode = mode))
        } else {
            setExplanation(
                explanation,
                resources.getString(
                    R.string.score_category_accessibility,
                    category.label(resources),
                    text,
                    category.condition(resources),
                ),
            )
        }
    }
}

private fun setExplanation(explanation: (String?) -> Unit, text: String) = explanation(text)
