/*
 * Turns one session into a no-argument callback that first reports the focused workflow as active,
 * then marks that session as selected.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PlaySession

internal class SessionSelectAction(
    private val onFocusedWorkflowChange: (Boolean) -> Unit,
    private val session: PlaySession,
    private val selectedSession: MutableState<PlaySession?>,
) : () -> Unit {
    override fun invoke() {
        onFocusedWorkflowChange(true)
        selectedSession.value = session
    }
}
