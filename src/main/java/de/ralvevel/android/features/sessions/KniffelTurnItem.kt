package de.ralvevel.android.features.sessions

import android.content.res.Resources

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import de.ralvevel.android.core.model.KniffelState
import de.ralvevel.android.core.model.KniffelTurn

/**
 * One card per turn in [KniffelContent]'s lazy list.
 */
@Composable
private fun KniffelTurnItem(
    lazyItemScope: LazyItemScope,
    index: Int,
    turns: List<KniffelTurn>,
    resources: Resources,
    state: KniffelState,
    names: Map<GameType, String>,
    explanation: MutableState<ScoredTurn?>,
) {
    // index comes from the lazy list and must be within turns, otherwise this throws.
    val turn = turns[index]
    // Every turn card fills the list's width, whatever its content.
    Card(modifier = Modifier.fillMaxWidth()) {
        KniffelTurnCardContent(resources, turn, state, names, explanation)
    }
}
