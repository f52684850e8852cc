/*
 * A click handler that flips one player's id in the shared selectedIds state.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Player

internal class GroupCreateToggle(
    private val player: Player,
    private val selectedIds: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // The set is read when the click happens, not at construction, so a remembered instance
        // still sees the latest selection.
        val next = groupCreateSelectedIds(selectedIds).toggled(player.id)
        setGroupCreateSelectedIds(selectedIds, next)
    }
}
