/*
 * Renders one standing entry of a lazy list. The index picks a seat from items, and that seat's
 * player row in current supplies the next phase and penalty total. PhaseStandingCard shows them
 * beside the seat's display name.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.ralvevel.android.core.model.PhaseJournalSnapshot

internal class PhaseRoundContentStandingItem(private val items: List<Int>, private val current: PhaseJournalSnapshot, private val names: Map<Int, String>, private val resources: Resources) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val seat = items[index]
        // getValue throws if the seat has no entry in players, so items may hold only seats
        // present in the snapshot.
        val row = current.state.players.getValue(seat)
        PhaseStandingCard(
            phaseRoundContentName(names, resources, seat),
            row.nextPhase,
            row.penaltyTotal
        )
    }
}
