/*
 * Holds two composable lambdas that draw the outlined Material search and edit icons; each is
 * built once with the object and shared by all callers.
 */
package de.ralvevel.android.features.games

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsGamesScreens {
    /**
     * A null contentDescription makes screen readers skip the icon, so any label comes from the
     * control hosting it.
     */
    internal val searchIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
    }

    internal val editIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
    }
}
