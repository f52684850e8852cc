/*
 * Returns a callback that, only when invoked, puts the given round into shared state.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.ScoreRound

internal fun deleteRoundAction(round: ScoreRound, deletingRound: MutableState<ScoreRound?>): () -> Unit = {
    deletingRound.value = round
}
