/*
 * Keeps each composable slot as one lambda held by an object, so every use receives the same
 * instance instead of a new one per call.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the session detail screens.
object SessionDetailScreensSingletons {

    /**
     * Usable only as a lazy list item body, because of its receiver type.
     */
    internal val readOnlyCard: @Composable LazyItemScope.() -> Unit = {
        ReadOnlySessionCard()
    }

    /**
     * contentDescription is null, so accessibility services treat this icon as decorative and
     * announce nothing.
     */
    internal val teamsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Groups,
            contentDescription = null)

    }

    internal val checkMark: @Composable () -> Unit = { Text("✓") }

    /**
     * These four RowScope labels suit row content slots, such as a Material3 button's content.
     */
    internal val minusFiveLabel: @Composable RowScope.() -> Unit = {
        Text("-5")

    }

    internal val plusFiveLabel: @Composable RowScope.() -> Unit = {
        Text("+5")

    }

    internal val minusLabel: @Composable RowScope.() -> Unit = {
        Text("-")

    }

    internal val plusLabel: @Composable RowScope.() -> Unit = {
        Text("+")

    }
}
