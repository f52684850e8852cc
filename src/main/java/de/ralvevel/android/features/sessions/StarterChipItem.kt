/*
 * Renders one AssistChip for the player at the index; clicking passes the player's id to
 * onStarterChanged through a remembered StarterChangeAction, and the label comes from
 * StarterLabel.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.SessionPlayer

/** Renders a chip per player that selects the player as the round's starter. */
class StarterChipItem(
    private val items: List<Any?>,
    private val isLoading: Boolean,
    private val onStarterChanged: (Int) -> Unit,
    private val resolvedStarterId: Int?,
    private val resources: Resources
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val player = items[index] as SessionPlayer
        // Chips are disabled whenever isLoading is true, which blocks starter changes until it
        // clears.
        val clickable = !isLoading
        // Remembering on the callback and the player keeps the same click action across
        // recompositions until either one changes.
        val updateStarter = remember(onStarterChanged, player) {
            StarterChangeAction(onStarterChanged, player)
        }

        AssistChip(
            onClick = updateStarter,
            label = {
                StarterLabel(
                    resolvedStarterId,
                    player,
                    resources,
                )()
            },
            enabled = clickable,
        )
    }
}
