package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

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
        // Index must be in 0 until items.size, or this throws IndexOutOfBoundsException.
        val round = items[index]
        Card(modifier = Modifier.fillMaxWidth())
        {
            // Every card gets the same detail; only the round changes with the index.
            RoundCardContent(round = round, detail = detail)
        }
    }
}
