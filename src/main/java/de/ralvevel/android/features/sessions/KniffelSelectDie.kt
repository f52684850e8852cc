package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

/**
 * Click callback that binds one die index to the shared selection state.
 */
private class KniffelSelectDie(private val index: Int, private val selectedDie: MutableState<Int>) :
    () -> Unit {
    override fun invoke() {
        selectDie(selectedDie, index)
    }
}
