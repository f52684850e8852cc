/*
 * Draws one lazy-list row as a read-only round card, using the session's score profile, with
 * selection off and long press ignored.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload

private class ScoreWorkspaceItemContent(
  private val items: List<*>,
  private val detail: SessionDetailPayload,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if the index is out of range or the item is not a ScoreRound, so only indices of
    // round items may reach this.
    val round = items[index] as ScoreRound
    RoundCard(
      round = round,
      profile = detail.scoreProfile.profile,
      selectMode = false,
      selected = false,
      onLongPress = remember { {} },
    )
  }
}
