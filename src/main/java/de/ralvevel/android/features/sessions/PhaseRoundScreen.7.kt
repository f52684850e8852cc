package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PhaseJournalSnapshot

// State setters used by the phase round content.

private fun setPhaseSnapshot(state: MutableState<PhaseJournalSnapshot?>, snapshot: PhaseJournalSnapshot) {
    // Writing value notifies Compose, so composables that read this state recompose with the new
    // snapshot.
    state.value = snapshot
}

private fun setRoundText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Null is stored as given, clearing any earlier note.
 */
private fun setRoundNote(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setPersistedText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setDraftText(state: MutableState<String?>, text: String?) {
    state.value = text
}
