/*
 * Draws the moment at the given index as a GameNightMomentCard within a lazy list item; an index
 * outside items throws.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.GameNightMoment

@androidx.compose.runtime.Composable
fun androidx.compose.foundation.lazy.LazyItemScope.MomentListItem(items: List<GameNightMoment>, index: Int) {
    GameNightMomentCard(items[index])
}
