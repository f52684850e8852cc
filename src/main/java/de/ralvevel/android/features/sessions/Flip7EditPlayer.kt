/*
 * Applies a draft transform to one player's entry in the controller's state, launched on the given
 * scope.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.scoring.Flip7PlayerDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class Flip7EditPlayer(
    private val work: CoroutineScope,
    private val model: Flip7Controller,
    private val player: SessionPlayer,
) : ((Flip7PlayerDraft) -> Flip7PlayerDraft) -> Unit {

    override fun invoke(transform: (Flip7PlayerDraft) -> Flip7PlayerDraft) {
        work.launch {
            // A missing entry starts from a default draft; adding the pair replaces the old entry.
            model.edit { it.copy(players = it.players + (player.id to transform(it.players[player.id] ?: Flip7PlayerDraft()))) }
        }
    }
}
