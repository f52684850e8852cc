/*
 * Draws the night card for one LazyColumn index from a fixed list. A tap writes that night into
 * the shared selectedNight or endingNight state, which the owner reads.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.GameNight

/** Item renderer for individual night cards in the LazyColumn. */
internal class NightItemContent(
    private val items: List<GameNight>,
    private val showListAndDetail: Boolean,
    private val selectedNight: MutableState<GameNight?>,
    private val endingNight: MutableState<GameNight?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val night = items[index]
        // The highlight shows only in list-and-detail layout. It matches by id, so a reloaded copy
        // of the same night stays highlighted.
        NightCard(
            night = night,
            selected = showListAndDetail && selectedNight.value?.id == night.id,
            onSelect = { selectedNight.value = night },
            onEndNight = { endingNight.value = night },
        )
    }
}
