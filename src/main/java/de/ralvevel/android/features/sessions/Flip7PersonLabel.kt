package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.ralvevel.android.R
import de.ralvevel.android.core.model.SessionPlayer

/**
 * Button label with the player's name: error, done or still open.
 *
 * Error takes precedence over done, so a complete player with an error still shows the error
 * label; the player's name fills the string's format argument.
 */
@Composable
internal fun RowScope.Flip7PersonLabel(
    hasError: Boolean,
    complete: Boolean,
    player: SessionPlayer,
) {
    Text(
        text = stringResource(
            if (hasError) R.string.f7_person_error
            else if (complete) R.string.f7_person_done
            else R.string.f7_person_open,
            player.name,
        ),
        style = MaterialTheme.typography.titleMedium,
    )
}
