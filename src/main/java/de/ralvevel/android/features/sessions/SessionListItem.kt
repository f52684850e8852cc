/*
 * Draws one session of a lazy list as a SessionCard, working out whether it shows as active and
 * building remembered select and end callbacks for it.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.model.PlaySession

@androidx.compose.runtime.Composable
fun androidx.compose.foundation.lazy.LazyItemScope.SessionListItem(
    items: List<PlaySession>,
    index: Int,
    gameNight: GameNight,
    onFocusedWorkflowChange: (Boolean) -> Unit,
    selectedSession: androidx.compose.runtime.MutableState<PlaySession?>,
    endingSession: androidx.compose.runtime.MutableState<PlaySession?>
) {
    val session = items[index]
    // A session shows as active only while both the night and the session are active, so an active
    // session in an ended night shows inactive.
    val active = gameNight.active && session.active
    // Keyed remember keeps one action instance across recompositions until one of its keys
    // changes.
    val onSelect = remember(onFocusedWorkflowChange, selectedSession, session) {
        SessionSelectAction(onFocusedWorkflowChange, session, selectedSession)
    }
    val onEnding = remember(endingSession, session) {
        EndingSessionAction(session, endingSession)
    }
    SessionCard(session, active, onSelect, onEnding)
}
