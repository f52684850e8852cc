/*
 * Adapts togglePlayer to an (Int) -> Unit callback taking a player id. It binds the selection,
 * seat-order and starting-player holders, the ordered players and the fixed current user id, which
 * may be null.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Player

class GameQuickStartTogglePlayerRef(
    private val selectedPlayerIds: MutableState<Set<Int>>,
    private val currentUserPlayerId: Int?,
    private val orderedPlayers: List<Player>,
    private val seatOrderIds: MutableState<List<Int>>,
    private val startingPlayerId: MutableState<Int?>,
) : (Int) -> Unit {
    override fun invoke(playerId: Int) {
        togglePlayer(
            selectedPlayerIds,
            currentUserPlayerId,
            orderedPlayers,
            seatOrderIds,
            startingPlayerId,
            playerId,
        )
    }
}
