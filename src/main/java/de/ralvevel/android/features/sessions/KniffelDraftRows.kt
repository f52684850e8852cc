/*
 * Composable rows for a Kniffel score list: a draft row that flags a player mismatch, a preview
 * row with a submit button, and die labels. Click handlers launch suspend work in the caller's
 * CoroutineScope. The switch button passes a KniffelUseCurrentPerson built from the controller as
 * the coroutine block, and the submit button calls controller.submit(). Each button's enabled
 * state comes from controller.canEdit or controller.canSubmit.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.model.KniffelNextTurn
import de.ralvevel.android.core.model.KniffelPlayer
import de.ralvevel.android.core.scoring.KniffelInput
import de.ralvevel.android.shared.displayValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the Kniffel screen holds the draft and preview rows, the die value row
// and the click handlers behind them. Members declared in KniffelScreen.kt that this part uses:
// fun KniffelCategory.label(resources: Resources): String
// fun kniffelPlayerName(names: Map<Long, String>, resources: Resources, id: Long?): String

private fun launchDraftAction(scope: CoroutineScope, controller: KniffelController) { scope.launch(block = KniffelUseCurrentPerson(controller)) }

@Composable internal fun LazyItemScope.DraftItem(resources: Resources, input: KniffelInput, turn: KniffelNextTurn, controller: KniffelController, scope: CoroutineScope, names: Map<Long, String>) {
    Text(resources.getString(R.string.score_final_result_after_your_last_roll), style = MaterialTheme.typography.titleMedium)
    Text(resources.getString(R.string.score_from_the_second_confirmed_five_of_a_kind_maximum))
    // The switch prompt shows only on an id mismatch. For example, a draft for player 3 while the
    // turn belongs to player 5 shows text naming player 3 and a button naming player 5.
    if (input.playerId != turn.playerId) {
        Text(resources.getString(R.string.score_this_draft_belongs_to_please_explicitly_switch_to_the, kniffelPlayerName(names, resources, input.playerId)))
        // The button is disabled while controller.canEdit is false, and a minimum height of 48dp
        // keeps the touch target usable.
        Button(onClick = { launchDraftAction(scope, controller) }, modifier = Modifier.heightIn(min = 48.dp), enabled = controller.canEdit) {
            Text(resources.getString(R.string.score_switch_to, kniffelPlayerName(names, resources, turn.playerId)))
        }
    }
}

@Composable internal fun LazyItemScope.PreviewItem(controller: KniffelController, resources: Resources, input: KniffelInput, player: KniffelPlayer?, scope: CoroutineScope, names: Map<Long, String>) {
    val preview = controller.preview
    // The preview text appears only while the controller holds a preview, but the submit button
    // below is always shown.
    if (preview != null) {
        // first throws if no preview player has the draft's playerId, so a preview must include
        // that player.
        val previewPlayer = preview.players.first { it.playerId == input.playerId }
        // fieldPoints and repeatBonus are read from the last entry of preview.turns, which must
        // not be empty.
        val turn = preview.turns.last()
        Text(resources.getString(R.string.score_preview_not_saved_yet), style = MaterialTheme.typography.titleLarge)
        // The plural form follows fieldPoints. The old upper bonus comes from the current player
        // and the new one from the preview player. A cross suffix is added only in cross mode, and
        // player and category must be non-null here.
        Text(
            resources.getQuantityString(
                R.plurals.score_dice_points_extra_kniffel_upper_bonus_new_total,
                scorePluralQuantity(turn.fieldPoints),
                kniffelPlayerName(names, resources, input.playerId), input.dice.joinToString(), input.category!!.label(resources),
                if (input.mode == KniffelMode.cross) resources.getString(R.string.score_cross_suffix) else "",
                turn.fieldPoints, turn.repeatBonus, player!!.totals.upperBonus, previewPlayer.totals.upperBonus, previewPlayer.totals.total,
            ),
        )
    }
    Button(
        onClick = { launchSubmitAction(scope, controller) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("kniffel-submit"),
        enabled = controller.canSubmit,
    ) {
        Text(
            if (input.mode == KniffelMode.cross && input.category != null) {
                resources.getString(R.string.score_cross_out_0_points_record, input.category.label(resources))
            } else {
                resources.getString(R.string.score_record)
            },
        )
    }
}

/**
 * The launched job is not kept, so a second click starts another submit.
 */
private fun launchSubmitAction(scope: CoroutineScope, controller: KniffelController) { scope.launch { controller.submit() } }

@Composable internal fun DieLabel(resources: Resources, index: Int) {
    // index is zero-based, so index 0 is shown as die 1.
    Text(resources.getString(R.string.score_die_of_5, index + 1))
}

@Composable internal fun RowScope.dieValueButton(resources: Resources, value: Int) {
    Text(displayValue(resources, value))
}
