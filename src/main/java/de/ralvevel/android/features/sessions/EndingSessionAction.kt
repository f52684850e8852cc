/*
 * Captures one session and, when invoked as a no-argument callback, writes it into the shared
 * nullable state holder.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PlaySession

internal class EndingSessionAction(
    private val session: PlaySession,
    private val endingSession: MutableState<PlaySession?>,
) : () -> Unit {
    override fun invoke() {
        endingSession.value = session
    }
}
