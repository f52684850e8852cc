/*
 * Wraps one game and the shared selection state into a no-argument callback that hands both to
 * setSelectedGame.
 */
package de.ralvevel.android.features.games

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Game

/** Selects the given game when invoked. */
class SelectGameAction(private val game: Game, private val selectedGame: MutableState<Game?>) : () -> Unit {
    override fun invoke() {
        setSelectedGame(selectedGame, game)
    }
}
