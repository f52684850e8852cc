/*
 * Renders the play session at a list index as a row. Its click and open callbacks are wrapped in
 * remember, so they are rebuilt only when the values they capture change.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler

import de.ralvevel.android.core.model.PlaySession

class PlaySessionItem(
    val items: List<PlaySession>,
    val onFocusedWorkflowChange: (Boolean) -> Unit,
    val selectedSession: MutableState<PlaySession?>,
    val uriHandler: UriHandler,
) {
    @Composable
    operator fun invoke(index: Int) {
        val session = items[index]
        val onClick: () -> Unit = remember(onFocusedWorkflowChange, selectedSession, session) {
            {
                // The selection is set before focus is reported, so a focus listener reading
                // selectedSession already sees this session.
                selectedSession.value = session
                onFocusedWorkflowChange(true)
            }
        }
        val onOpen: () -> Unit = remember(session, uriHandler) { OpenSessionUrl(session, uriHandler) }
        PlayerSessionRow(session, onClick, onOpen)
    }
}
