/*
 * Shows a player's name as text, formatted through the score_first_player string when this
 * player's id matches resolvedStarterId.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.ralvevel.android.R
import de.ralvevel.android.core.model.SessionPlayer

internal class StarterLabel(
    private val resolvedStarterId: Int?,
    private val player: SessionPlayer,
    private val resources: Resources
) {

    @Composable
    operator fun invoke() {
        // A null resolvedStarterId never matches, so every player then shows the plain name.
        val label = if (resolvedStarterId == player.id) {
            resources.getString(
                R.string.score_first_player,
                player.name,
            )
        } else {
            player.name
        }

        Text(label)
    }
}
