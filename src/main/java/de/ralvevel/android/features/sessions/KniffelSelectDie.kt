package de.ralvevel.android.features.sessions

/**
 * Click callback that binds one die index to the shared selection state.
 */
internal class KniffelSelectDie(private val index: Int, private val selectedDie: (Int?) -> Unit) :
    () -> Unit {
    override fun invoke() {
        selectDie(selectedDie, index)
    }
}

/**
 * Opens the value dialog for the die at index.
 */
internal fun selectDie(selectedDie: (Int?) -> Unit, index: Int) = selectedDie(index)
