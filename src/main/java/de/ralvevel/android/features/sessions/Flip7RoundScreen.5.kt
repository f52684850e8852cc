package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.getFlip7Participants
import de.ralvevel.android.core.scoring.Flip7Draft
import de.ralvevel.android.core.scoring.StoredFlip7Draft
import kotlinx.coroutines.CoroutineScope

// Builds the lazy list content of a Flip7 round: the header, standings, round result,
// the round end choices, the player rows, the save button and the list of past rounds.
private fun LazyListScope.flip7RoundLazyContent(
    payload: SessionDetailPayload,
    controller: Flip7Controller,
    draft: StoredFlip7Draft,
    sessionLocked: Boolean,
    onLeave: () -> Unit,
    requester: FocusRequester,
    validation: String,
    scope: CoroutineScope,
    roundListState: LazyListState,
    shouldRequestRoundFocus: MutableState<Boolean?>,
    shouldOpenEndGame: MutableState<Boolean?>,
    playerNames: Map<Int, String>,
    resources: Resources
) {
    item {
        // A locked session disables leaving even when the controller allows it.
        TextButton(
            onClick = onLeave,
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = controller.canLeave && !sessionLocked,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)) {
            Text(stringResource(R.string.f7_back))
        }
        Text(
            stringResource(R.string.f7_title),
            style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.f7_intro))
    }
    item {
        flip7RoundBody(requester,
            controller,
            validation,
            sessionLocked,
            scope,
            draft,
            payload,
            shouldRequestRoundFocus,
            roundListState,
            shouldOpenEndGame)
    }
    item {
        Text(
            stringResource(R.string.f7_stand),
            style = MaterialTheme.typography.titleLarge)
        val f7 = payload.flip7
        f7?.standings?.forEach {
            // A standing whose player id matches no participant shows an empty name instead of
            // failing.
            val playerName = payload.getFlip7Participants().firstOrNull { p -> p.id == it.playerId }?.name ?: ""
            Text(stringResource(R.string.f7_rank, it.rank, playerName, it.total))
        }
        Text(
            when {
                // Branch order matters: an ended session with a winner is checked before one
                // without, and the tie state is only reached while the session is active.
                !payload.session.active && payload.session.winnerId != null -> {
                    val winner =
                        payload.getFlip7Participants().firstOrNull { p -> p.id == payload.session.winnerId }?.name
                            ?: ""
                    stringResource(R.string.f7_finished, winner)
                }

                !payload.session.active -> stringResource(R.string.f7_ended)
                f7?.finishState == "tied_at_target" -> stringResource(R.string.f7_tied)
                else -> stringResource(R.string.f7_playing)
            })
    }
    // The editing section stays visible after the session ends as long as the stored draft differs
    // from a fresh default draft, so unsaved round input is not hidden.
    if (payload.session.active || draft.draft != Flip7Draft()) {
        item {
            Text(
                stringResource(R.string.f7_end),
                style = MaterialTheme.typography.titleLarge)
            Column(Modifier.selectableGroup()) {
                Flip7Choice(
                    stringResource(R.string.f7_inactive),
                    draft.draft.roundEndReason == "all_inactive",
                    controller.canEdit) { selectInactiveRound(scope, controller) }
                Flip7Choice(
                    stringResource(R.string.f7_seven),
                    draft.draft.roundEndReason == "flip7",
                    controller.canEdit) { selectSevenRound(scope, controller) }
            }
            // The trigger player is only chosen when the round ended with "flip7"; for
            // "all_inactive" the choice stays hidden.
            if (draft.draft.roundEndReason == "flip7") {
                Text(stringResource(R.string.f7_trigger))
                Column(Modifier.selectableGroup()) {
                    for (player in payload.getFlip7Participants()) {
                        Flip7Choice(
                            player.name,
                            draft.draft.flip7PlayerId == player.id,
                            controller.canEdit) { selectRoundPlayer(scope, controller, player) }
                    }
                }
            }
        }
        val participants = payload.getFlip7Participants()
        items(participants, key = { "player-${it.id}" }) { player ->
            flip7PlayerRow(player, draft, controller, shouldRequestRoundFocus, scope)
        }
        item {
            // Saving needs both the controller's permission and an unlocked session.
            Button(
                onClick = { saveRound(scope, controller) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = controller.canAttemptSave && !sessionLocked) {
                Text(stringResource(R.string.f7_save))
            }
        }
    }
    item {
        flip7RoundFooter(payload, controller, sessionLocked, draft, shouldOpenEndGame)
    }
    // Higher ids come first, so the past rounds run from the highest id down.
    val roundList = payload.rounds.sortedByDescending { it.id }
    // Keys carry a "round-" prefix, as player rows carry "player-", because lazy list keys must be
    // unique and a round and a player may share an id.
    items(roundList, key = { "round-${it.id}" }) { round ->
        flip7RoundRow(round, payload, playerNames, resources)
    }
}
