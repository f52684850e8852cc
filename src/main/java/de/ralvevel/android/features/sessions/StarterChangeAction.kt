/*
 * Wraps a click callback that reports the given player's id to onStarterChanged when invoked.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.SessionPlayer

internal class StarterChangeAction(
    private val onStarterChanged: (Int) -> Unit,
    private val player: SessionPlayer,
) : () -> Unit {

    override fun invoke() = onStarterChanged(player.id)
}
