/*
 * Writes value into one die of the draft through edit, clears its category, then deselects the
 * die.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

internal suspend fun editDieValue(
    model: KniffelController,
    index: Int,
    value: Int,
    selectedDie: MutableState<Int?>
) {
    model.edit(model.record.draft.copy(dice = model.record.draft.dice.toMutableList().also { it[index] = value }, category = null))
    // Skipped if edit throws.
    selectedDie.value = null
}
