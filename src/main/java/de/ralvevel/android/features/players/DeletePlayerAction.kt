package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.Player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a handler that starts deletePlayer in the given scope; the trailing Unit discards the
 * launched Job.
 */
private fun DeletePlayerAction(
    isLoading: MutableState<Boolean>,
    detailPlayer: Player?,
    baseUrl: MutableState<String>,
    onRemoved: () -> Unit,
    error: MutableState<String>,
) = { coroutineScope: CoroutineScope ->
    coroutineScope.launch {
        deletePlayer(isLoading, detailPlayer, baseUrl, onRemoved, error)
    }
    Unit
}
