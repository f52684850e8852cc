/*
 * Draws one lazy-list row by mapping the row position through items to a round's position in the
 * snapshot, then rendering that round's summary with the names map.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.ralvevel.android.core.model.PhaseJournalSnapshot

internal class PhaseRoundItemContent(
    private val items: List<Int>,
    private val snapshot: PhaseJournalSnapshot,
    private val names: Map<Int, String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items holds indices into the snapshot's full round list
        val originalIndex = items[index]
        // The summary receives the round's position in the full list, not its row position.
        PhaseRoundSummary(originalIndex, snapshot.rounds[originalIndex], names)
    }
}
