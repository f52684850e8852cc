package de.ralvevel.android.features.players

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.model.PlayerTopGame

class PlayerTopGameItem(val items: List<PlayerTopGame>, val payload: MutableState<PlayerDetailPayload?>) {
    @Composable
    operator fun invoke(index: Int) {
        // If payload is null or lacks this game, indexOf gives -1, so rank 0; equal games share
        // the first match's rank.
        val game = items[index]
        // Rank is the game's position in the payload's top games list.
        PlayerTopGameRow((payload.value?.topGames ?: emptyList()).indexOf(game) + 1, game)
    }
}
