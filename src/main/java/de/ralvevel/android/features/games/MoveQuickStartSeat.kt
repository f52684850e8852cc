/*
 * Turns moveSeat into a (from, to) callback. The player list and the seat-order state are captured
 * once, and each call passes its two indices to moveSeat as fromIndex and toIndex.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.Player

internal fun moveQuickStartSeat(
    seatOrderedPlayers: List<Player>,
    seatOrderIdsState: MutableState<List<Int>>,
): (Int, Int) -> Unit {
    return { from, to ->
        moveSeat(
            seatOrderedPlayers = seatOrderedPlayers,
            seatOrderIds = seatOrderIdsState,
            fromIndex = from,
            toIndex = to,
        )
    }
}
