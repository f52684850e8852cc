/*
 * Builds the index-based item lambda for a lazy player list: each item is cast to Player, its
 * selection is read from the shared selectedIds state, and clicks go to a remembered
 * GroupCreateToggle.
 */
package de.ralvevel.android.features.players

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.Player

internal fun groupCreateItemContent(
    items: List<Any?>,
    selectedIds: MutableState<Set<Int>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val player = items[index] as Player
    val selected = groupCreateSelectedIds(selectedIds).contains(player.id)
    val onToggle = remember(player) {
        // Keyed on player, so recompositions reuse one toggle until the player at this index
        // changes.
        GroupCreateToggle(
            player = player,
            selectedIds = selectedIds,
        )
    }
    SelectablePlayerRow(
        player = player,
        selected = selected,
        onClick = onToggle,
    )
}
