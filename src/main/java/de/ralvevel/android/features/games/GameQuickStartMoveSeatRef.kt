/*
 * Adapts moveSeat to a plain (Int, Int) -> Unit callback, binding the seat-ordered players and the
 * seat-order holder.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Player

class GameQuickStartMoveSeatRef(
    private val seatOrderedPlayers: List<Player>,
    private val seatOrderIds: MutableState<List<Int>>,
) : (Int, Int) -> Unit {
    override fun invoke(fromIndex: Int, toIndex: Int) {
        // Both indices are Int, so swapping them would still compile.
        moveSeat(seatOrderedPlayers, seatOrderIds, fromIndex, toIndex)
    }
}
