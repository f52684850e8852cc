/*
 * Renders one race of a cup session as a card. The class pairs a list of rounds with the session
 * detail they belong to, and invoke shows the round at a given index in a full-width card.
 * RoundCardContent draws the race number, then one points line per player in the order of the
 * session's player list.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R

import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload

/**
 * Small wrapper so we can attach the outer row data (detail) to each item.
 */
class ConsoleCupRoundItem(
    val items: List<ScoreRound>,
    val detail: SessionDetailPayload,
)
{
    @Composable
    fun invoke(scope: LazyItemScope, index: Int)
    {
        // The index must lie within items, or the lookup throws.
        val round = items[index]
        Card(modifier = Modifier.fillMaxWidth())
        {
            RoundCardContent(round = round, detail = detail)
        }
    }
}

/**
 * One race: its number and each player's points in the session's player order.
 */
@Composable
internal fun RoundCardContent(round: ScoreRound, detail: SessionDetailPayload) {
    // Merging descendants lets accessibility read the race as one node; round 3 gets the test tag
    // "cup-race-3".
    Column(
        Modifier.fillMaxWidth().padding(12.dp).semantics(mergeDescendants = true) {}.testTag("cup-race-${round.roundNumber}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.cup_race, round.roundNumber), style = MaterialTheme.typography.titleSmall)
        // A player with no score in this round gets no line; if several scores match, only the
        // first is shown.
        detail.players.forEach { player ->
            round.scores.firstOrNull { it.playerId == player.id }?.let { score ->
                Text(stringResource(R.string.cup_race_points, player.name, score.points))
            }
        }
    }
}
