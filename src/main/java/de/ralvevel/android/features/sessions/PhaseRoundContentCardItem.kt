/*
 * Renders one round entry of a lazy list. The list index picks a seat from items. That seat, along
 * with the snapshot, draft, editable flag, draft text state, names and resources given at
 * construction, goes to phaseRoundCardContent inside a full-width Card.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.scoring.PhaseRoundDraft

/**
 * Only draftJson, a MutableState, can change after construction, so the other inputs stay as this
 * instance was built.
 */
internal class PhaseRoundContentCardItem(private val items: List<Int>, private val current: PhaseJournalSnapshot, private val draft: PhaseRoundDraft, private val editable: Boolean, private val draftJson: MutableState<String>, private val names: Map<Int, String>, private val resources: Resources) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val seat = items[index]
        Card(Modifier.fillMaxWidth(), content = {
            phaseRoundCardContent(
                seat = seat,
                current = current,
                draft = draft,
                editable = editable,
                draftJson = draftJson,
                names = names,
                resources = resources
            )
        })
    }
}
