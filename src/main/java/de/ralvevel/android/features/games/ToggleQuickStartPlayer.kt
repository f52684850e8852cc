/*
 * Turns togglePlayer into a per-player callback. The selection, seat-order and starting-player
 * states are captured together with the current user's id and the ordered player list.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.Player

internal fun toggleQuickStartPlayer(
    selectedPlayerIdsState: MutableState<Set<Int>>,
    currentUserPlayerId: Int?,
    orderedPlayers: List<Player>,
    seatOrderIdsState: MutableState<List<Int>>,
    startingPlayerIdState: MutableState<Int?>,
): (Int) -> Unit {
    // Each call forwards just the tapped playerId. Any change to selection, seating or starting
    // player is made by togglePlayer through the shared states.
    return { playerId ->
        togglePlayer(
            selectedPlayerIds = selectedPlayerIdsState,
            currentUserPlayerId = currentUserPlayerId,
            orderedPlayers = orderedPlayers,
            seatOrderIds = seatOrderIdsState,
            startingPlayerId = startingPlayerIdState,
            playerId = playerId,
        )
    }
}
