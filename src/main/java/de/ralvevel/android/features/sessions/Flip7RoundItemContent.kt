/*
 * Renders one entry of a lazy list of flip7 rounds from the round at the given index. It shows the
 * round title, then how the round ended and one block per player. Each block shows the player's
 * points, the running total from historyTotals, and either a bust note or the cards and the score
 * calculation. Rounds with no flip7 data show only the title.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import de.ralvevel.android.R
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.flip7Participants

internal class Flip7RoundItemContent(
    private val items: List<ScoreRound>,
    private val detail: SessionDetailPayload,
    private val historyTotals: Map<Int, Map<Int, Long>>,
    private val resources: Resources,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val round = items[index]
        Column {
            Text(stringResource(R.string.f7_round, round.roundNumber), style = MaterialTheme.typography.titleMedium)
            round.flip7?.let { roundScore ->
                Text(if (roundScore.roundEndReason == "flip7") {
                    // A player id with no matching participant gives an empty name instead of
                    // failing.
                    val playerName = detail.flip7Participants.firstOrNull { it.id == roundScore.flip7PlayerId }?.name.orEmpty()
                    stringResource(R.string.f7_history_seven, playerName)
                } else {
                    stringResource(R.string.f7_inactive)
                })
                roundScore.players.forEach { row ->
                    val playerName = detail.flip7Participants.firstOrNull { it.id == row.playerId }?.name.orEmpty()
                    Text(stringResource(R.string.f7_points, playerName, row.points), style = MaterialTheme.typography.titleSmall)
                    // Totals are looked up by round id, not round number, then by player id. A
                    // missing entry shows 0.
                    val totalAfterRound = historyTotals[round.id]?.get(row.playerId) ?: 0L
                    Text(stringResource(R.string.f7_history_total, totalAfterRound))
                    // Bust rows show only the keep-zero note and skip the cards and calculation.
                    if (row.outcome == "bust") {
                        Text(stringResource(R.string.f7_keep_zero))
                    } else {
                        // For example, cards [3, 5] show "3, 5" and an empty list shows "—".
                        val cards = row.numberCards.joinToString(", ").ifEmpty { "—" }
                        // Keyed on resources, so the label lambda is rebuilt only when resources
                        // change.
                        val plusCards = row.plusCards.joinToString(", ", transform = remember(resources) { plusCardLabel(resources) }).ifEmpty { "—" }
                        // Shows "×2" when the row's number cards were doubled, otherwise "×1".
                        Text(stringResource(R.string.f7_history_cards, cards, plusCards, if (row.doubleNumbers) "×2" else "×1"))
                        Text(stringResource(
                            R.string.f7_calculation,
                            row.numberSum, row.multipliedSum, row.modifierSum, row.flip7Bonus, row.points,
                        ))
                    }
                }
            }
        }
    }
}

// Label of one plus card in the history, e.g. "+4".
private fun plusCardLabel(resources: Resources): (Int) -> CharSequence = { resources.getString(R.string.score_positive_value, it) }
