/*
 * A closed set of autosave states, so a when over it can cover every case.
 */
package de.ralvevel.android.features.sessions

internal sealed class CategoryAutosaveStatus {
    data object Idle : CategoryAutosaveStatus()
    data object Pending : CategoryAutosaveStatus()
    data object Saving : CategoryAutosaveStatus()
    data object Saved : CategoryAutosaveStatus()
    /**
     * Failed is the only state that carries data, namely a message.
     */
    data class Failed(val message: String) : CategoryAutosaveStatus()
}
