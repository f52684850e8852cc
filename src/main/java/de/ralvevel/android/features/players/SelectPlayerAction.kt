/*
 * Selects one player: invoking it stores that player in the shared selectedPlayer state, replacing
 * any earlier selection.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Player

internal class SelectPlayerAction(
    private val player: Player,
    private val selectedPlayer: MutableState<Player?>,
) : () -> Unit {
    override fun invoke() {
        selectedPlayer.value = player
    }
}
