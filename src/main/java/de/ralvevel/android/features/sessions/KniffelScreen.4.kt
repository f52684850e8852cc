package de.ralvevel.android.features.sessions

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.KniffelNextTurn
import de.ralvevel.android.core.model.KniffelState
import kotlinx.coroutines.launch

@Composable
private fun KniffelContent(
    state: KniffelState,
    members: List<MemberEntity>,
    controller: KniffelController,
    onBack: () -> Unit,
    onHistory: (Long) -> Unit,
) {
    val resources = LocalContext.current.resources
    // Action awaiting confirmation: "pause", "discard" or "review".
    var pendingAction by remember { mutableStateOf("Missing") }
    // Placeholder story shown before the first describeState result arrives.
    var story by remember { mutableStateOf(resources.getString(R.string.score_str_kniffelcontent_9490)) }
    val currentFocus = remember { FocusRequester() }
    val storyFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val turn: KniffelNextTurn? = state.status.nextTurn

    // Rebuilds the story from the controller whenever state changes; until then the placeholder
    // set above is shown.
    LaunchedEffect(state) {
        story = controller.describeState(members)
    }
    // Moves focus back to the turn heading whenever the next turn changes, including on first
    // composition.
    LaunchedEffect(turn) { currentFocus.requestFocus() }
    // Moves focus to the story text each time describeState produces a new one.
    LaunchedEffect(story) { storyFocus.requestFocus() }

    // When member ids repeat, associate keeps the last display name.
    val names = members.associate { it.id to it.displayName }

    // Ids with no matching member fall back to the shared unknown-player label instead of failing.
    fun name(id: Long): String = names[id] ?: resources.getString(R.string.common_unknown_player)

    SituationGeometry(
        situation = state.situation,
        onBack = onBack,
        content = {
            LazyColumn {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = resources.getString(R.string.score_kniffel_standard_schmidt_49203),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            text =
                                if (turn == null) {
                                    resources.getString(R.string.score_game_finished_kniffelcontent)
                                } else {
                                    resources.getString(
                                        R.string.score_round_of_13,
                                        name(turn.playerId),
                                        turn.roundNumber,
                                    )
                                },
                            modifier = Modifier.focusRequester(currentFocus).focusable().semantics {
                                heading()
                                liveRegion = LiveRegionMode.Polite
                            },
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        val summary =
                            turn?.let {
                                // Assumes every player whose turn is next has an entry in
                                // state.players; first throws NoSuchElementException otherwise.
                                val player = state.players.first { player -> player.playerId == it.playerId }
                                resources.getString(
                                    R.string.score_of_13_fields_filled_of_turns_in_total,
                                    player.filled,
                                    state.turns.size,
                                    state.participantIds.size.times(13),
                                )
                            } ?: resources.getQuantityString(
                                R.plurals.score_all_sheets_complete_confirmed_turns,
                                scorePluralQuantity(state.turns.size),
                                state.turns.size,
                            )
                        Text(summary)
                        // The seating order is shown only before the first turn is recorded.
                        if (state.turns.isEmpty()) {
                            // participantIds.first() throws if there are no participants.
                            Text(
                                resources.getString(
                                    R.string.score_seating_order_starting_player,
                                    state.participantIds.joinToString { name(it) },
                                    name(state.participantIds.first()),
                                ),
                            )
                        }
                        Text(
                            story,
                            modifier = Modifier.focusRequester(storyFocus).focusable().semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                        )
                        // Known error codes get specific guidance; any other code falls back to a
                        // generic rejection message.
                        controller.fieldError?.let { fieldError ->
                            val message =
                                when (fieldError.code) {
                                    "NOT_YOUR_TURN" -> resources.getString(R.string.score_it_is_another_person_s_turn_please_check_the)
                                    "CATEGORY_FILLED" -> resources.getString(R.string.score_this_field_is_now_filled_please_choose_an_empty)
                                    "CATEGORY_NOT_ELIGIBLE" -> resources.getString(R.string.score_the_roll_does_not_match_this_field_please_check)
                                    "CROSS_NOT_ALLOWED" -> resources.getString(R.string.score_a_free_field_still_matches_for_positive_points_crossing)
                                    else -> resources.getString(R.string.score_this_turn_was_not_accepted_please_check_person_dice)
                                }
                            // The error semantics let accessibility services report this text as
                            // an error.
                            Text(
                                text = message,
                                modifier = Modifier.semantics { error(message) },
                            )
                        }
                        // Only records the request; the pause itself waits for confirmation of
                        // pendingAction.
                        Button(
                            onClick = { pendingAction = "pause" },
                            enabled = controller.canLeave,
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text(resources.getString(R.string.score_pause_keep_draft)) }
                        // The retry label depends on whether the storage failure needs the file
                        // read again or the draft saved again.
                        if (controller.status == KniffelStatus.StorageError) {
                            Button(
                                onClick = { scope.launch { controller.retry() } },
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) {
                                Text(
                                    resources.getString(
                                        if (controller.needsFileRecovery) R.string.score_read_file_again else R.string.score_save_draft_again,
                                    ),
                                )
                            }
                        }
                        // Discarding the local draft is offered only after a storage error and
                        // stays disabled while the controller is busy.
                        if (controller.status == KniffelStatus.StorageError) {
                            TextButton(
                                onClick = { pendingAction = "discard" },
                                enabled = !controller.busy,
                                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) { Text(resources.getString(R.string.score_discard_local_draft)) }
                        }
                        if (controller.canRetry) {
                            Button(
                                onClick = { scope.launch { controller.retry() } },
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) { Text(resources.getString(R.string.score_check_save_again)) }
                        }
                        if (controller.canReview) {
                            Button(
                                onClick = { pendingAction = "review" },
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) { Text(resources.getString(R.string.score_review_draft)) }
                        }
                        // Reloading is always shown but blocked while the controller is busy.
                        TextButton(
                            onClick = { scope.launch { controller.load() } },
                            enabled = !controller.busy,
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text(resources.getString(R.string.score_load_current_game_state)) }
                        if (state.winnerIds.isNotEmpty()) {
                            val lead =
                                resources.getString(
                                    if (state.winnerIds.size > 1) {
                                        R.string.score_joint_winners
                                    } else {
                                        R.string.score_won
                                    },
                                )
                            Text(
                                resources.getString(
                                    R.string.score_title_value,
                                    lead,
                                    state.winnerIds.joinToString { name(it) },
                                ),
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                }
            }
        },
    )
}
