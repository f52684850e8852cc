/*
 * Renders one player's row in a lazy list as a full-width header button and, below it, the editor,
 * shown only while this player is focused. Focus is held in the shared focusedId state, so
 * focusing one row collapses every other row that reads the same state. A player missing from the
 * stored draft gets an empty Flip7PlayerDraft, and edits go through Flip7EditPlayer with the given
 * coroutine scope and controller.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.ralvevel.android.R
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.scoring.Flip7PlayerDraft
import de.ralvevel.android.core.scoring.StoredFlip7Draft

import kotlinx.coroutines.CoroutineScope

/**
 * FLIP 7 player list item content.
 *
 * The row header toggles focus for the player; only the focused player expands
 * in-place and mounts the editor.
 */
@Composable
internal fun LazyItemScope.Flip7PlayerItemContent(
    player: SessionPlayer,
    record: StoredFlip7Draft,
    model: Flip7Controller,
    focusedId: MutableState<Int?>,
    work: CoroutineScope,
) {
    val playerDraft = record.draft.players[player.id] ?: Flip7PlayerDraft()
    // True only when the player has an outcome and the controller reports no issue for this
    // player.
    val hasConflict = playerDraft.outcome != null && model.issues.none { it.playerId == player.id }
    // Issues count only while showIssues is on, but any field error for this player marks the row
    // as invalid either way.
    val invalid = (model.showIssues && model.issues.any { it.playerId == player.id }) || model.fieldErrors.any { it.playerId == player.id }
    val descriptor = stringResource(if (focusedId.value == player.id) R.string.f7_expanded else R.string.f7_collapsed)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Tapping the focused player's header clears focus to null, and tapping any other header
        // moves focus to that player.
        TextButton(
            onClick = { focusedId.value = if (focusedId.value == player.id) null else player.id },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics {
                contentDescription = descriptor
            },
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        ) {
            Flip7PersonLabel(invalid, hasConflict, player)
        }
        if (focusedId.value == player.id) {
            Flip7PlayerEditor(
                player.name,
                draft = playerDraft,
                enabled = model.canEdit,
                onChange = Flip7EditPlayer(work, model, player),
            )
        }
    }
}
