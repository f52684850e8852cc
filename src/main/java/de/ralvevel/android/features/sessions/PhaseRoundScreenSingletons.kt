/*
 * Holds the fixed composable lambdas that draw the phase round screen's static text: button
 * labels, section titles, hints and draft status messages. Each value is created once inside the
 * object, so every caller gets the same lambda instance. Strings are looked up through
 * stringResource each time a lambda composes, so the text follows the current locale. The receiver
 * type decides where each lambda fits: RowScope for button content, LazyItemScope for lazy list
 * items, and none for plain slots.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R

/**
 * Shared composable lambda singletons for the static UI labels in
 * PhaseRoundScreen.
 */
internal object PhaseRoundScreenSingletons {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * straight in as the label.
     */
    internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_back)) }
    internal val confirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_confirm)) }
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
    internal val draftSavingText: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.phase_draft_saving)) }
    /**
     * Drawn in the theme's error color so an unfinished local save stands out from the neutral
     * draft saving text.
     */
    internal val localSaveIncompleteText: @Composable LazyItemScope.() -> Unit =
        { Text(stringResource(R.string.phase_local_save_incomplete), color = MaterialTheme.colorScheme.error) }
    internal val retryReadDraftLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.phase_retry_read_draft)) }
    internal val retrySaveDraftLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.phase_retry_save_draft)) }
    /**
     * Shows the same text as backButtonLabel but is a separate instance, so the two back buttons
     * can be used on their own.
     */
    internal val secondBackButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_back)) }
    internal val reloadLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_reload)) }
    internal val newRoundTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.phase_new_round),
            style = MaterialTheme.typography.titleLarge,
        )
    }
    /**
     * Has no receiver, unlike the other values, so it fits slots that take a plain composable.
     */
    internal val penaltyHint: @Composable () -> Unit = { Text(stringResource(R.string.phase_penalty_hint)) }
    internal val saveRoundLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.phase_save_round)) }
    internal val historyTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.phase_history),
            style = MaterialTheme.typography.titleLarge
        )
    }
    internal val undoRoundLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.phase_undo_round)) }
    /**
     * The Column with 4 dp spacing keeps the title and its hint together as one lazy list item.
     */
    internal val liveStandingColumn: @Composable LazyItemScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.phase_live_standing),
                style = MaterialTheme.typography.titleLarge
            )
            // onSurfaceVariant gives the hint less emphasis than the title above it.
            Text(stringResource(R.string.phase_live_standing_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    internal val firstRoundHint: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.phase_first_round_hint))
    }
    /**
     * Uses titleMedium, one step smaller than the titleLarge used for the new round, history and
     * live standing headings.
     */
    internal val recentRoundsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.phase_recent_rounds),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
