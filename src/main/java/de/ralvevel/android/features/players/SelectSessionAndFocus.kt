/*
 * A click handler that sets the focused-workflow flag to true and then stores this session as the
 * selected one.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PlaySession

internal class SelectSessionAndFocus(
    private val onFocusedWorkflowChange: (Boolean) -> Unit,
    private val session: PlaySession,
    private val selectedSession: MutableState<PlaySession?>,
) : () -> Unit {
    override fun invoke() {
        // The focus flag is set before the selection is stored.
        onFocusedWorkflowChange(true)
        setPlayerDetailSelectedSession(selectedSession, session)
    }
}
