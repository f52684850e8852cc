package de.ralvevel.android.core.starts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.ralvevel.android.R

/**
 * Each lambda captures nothing, so one shared instance is passed on every recomposition. Named
 * apart from the Compose compiler's own ComposableSingletons$StartDraftUiKt class, which it
 * generates for StartDraftUi.kt.
 */
internal object StartDraftUiSingletons {
    /**
     * The RowScope receiver fits button content slots.
     */
    val reloadButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.start_draft_reload))
    }
    val reviewedButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.start_draft_reviewed))
    }
    /**
     * Same string as above, typed for slots taking a plain composable.
     */
    val reviewedText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.start_draft_reviewed))
    }
    val discardNoticeText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.start_draft_discard_notice))
    }
    val discardButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.start_draft_discard))
    }
    val keepButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.start_draft_keep))
    }
}
