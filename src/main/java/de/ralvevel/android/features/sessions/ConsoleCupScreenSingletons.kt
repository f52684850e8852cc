/*
 * Holds label content as stored composable lambdas, each showing one localized Text from
 * stringResource, so a slot receives the same instance on every recomposition. The object builds
 * all its fields once, on first access.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.ralvevel.android.R

/**
 * Lambdas als Felder, damit sie nicht bei jeder Recomposition neu erzeugt werden. Named apart from
 * the Compose compiler's own ComposableSingletons$ConsoleCupScreenKt class, which it generates for
 * ConsoleCupScreen.kt.
 */
internal object ConsoleCupScreenSingletons {
    /**
     * The RowScope receiver fits row content slots, and the string is resolved during composition,
     * so a locale change needs no new lambda.
     */
    internal val `lambda$1136862189`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_back))
    }

    /**
     * Only this field takes LazyItemScope, so it fits a lazy list item slot rather than a row
     * slot.
     */
    internal val `lambda$1264088488`: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.cup_web))
    }

    internal val `lambda$941135770`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cup_open_web))
    }

    internal val `lambda$_162217053`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cup_confirm))
    }

    internal val `lambda$2137447521`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.score_cancel))
    }

    /**
     * This shows the same resource as the first field but is a separate instance, so a reference
     * comparison between the two fails.
     */
    internal val `lambda$148549944`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_back))
    }

    internal val `lambda$152483896`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cup_correct))
    }

    internal val `lambda$_978585375`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cup_undo))
    }

    internal val `lambda$2135575265`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cup_end))
    }

    internal val `lambda$_746472205`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cup_reload))
    }

    /**
     * Like the other fields, it sets no modifier or style, so the calling slot decides the layout.
     */
    internal val `lambda$1663577856`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cup_discard))
    }
}
