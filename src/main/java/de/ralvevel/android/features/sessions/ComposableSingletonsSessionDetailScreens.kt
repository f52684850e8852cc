package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the session detail screens.
object ComposableSingletonsSessionDetailScreens {

    /**
     * Needs a LazyItemScope receiver, so it only fits as item content inside a lazy list.
     */
    internal val lambda1: @Composable LazyItemScope.() -> Unit = {
        ReadOnlySessionCard()
    }

    /**
     * contentDescription is null, so accessibility services treat the icon as decorative, and
     * nearby text must carry its meaning.
     */
    internal val lambda3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Groups,
            contentDescription = null)

    }

    internal val lambda4: @Composable () -> Unit = { Text("✓") }

    /**
     * These four RowScope labels are fixed text and hold no state, so one instance can be reused.
     */
    internal val lambda5: @Composable RowScope.() -> Unit = {
        Text("-5")

    }

    internal val lambda6: @Composable RowScope.() -> Unit = {
        Text("+5")

    }

    internal val lambda7: @Composable RowScope.() -> Unit = {
        Text("-")

    }

    internal val lambda8: @Composable RowScope.() -> Unit = {
        Text("+")

    }
}
