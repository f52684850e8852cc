/*
 * Draws the score workspace of a session: a read-only notice, round cards, standings, a turn timer
 * and three input editors, one each for the points profiles, Tichu and the category sheet.
 * scoreSheetProfileSpec turns the session payload into a ScoreSheetProfileSpec, and the editors
 * and standings read their wording, quick values and total hints from it. The editors keep no
 * state of their own. Every input lives in a MutableState holder the caller passes in, each edit
 * writes a new map or value into it, and saving is left to the onSave callbacks. Only TurnTimer
 * keeps local state, which is reset per profile.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.model.CategoryScoreSheet
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.model.categoryScoreSheet
import de.ralvevel.android.core.scoring.ScoreContract
import kotlinx.coroutines.delay

/**
 * The workspace puts its context beside the input only with room for both: a wide window, text not
 * enlarged past 130 % and no assistance mode (which favours one large column).
 */
internal fun scoreWorkspaceUsesSupportingPane(availableWidthDp: Int, fontScale: Float, assistanceMode: Boolean): Boolean =
    !assistanceMode && availableWidthDp >= 840 && fontScale <= 1.3f

/** Shown instead of the input when the session has ended or the viewer may not write. */
@Composable
internal fun LazyItemScope.ReadOnlySessionCard() {
    // The card fills the row of its lazy list item, and the test tag lets UI tests find the
    // read-only state.
    OutlinedCard(Modifier.fillMaxWidth().testTag("read-only")) {
        Text(stringResource(R.string.score_view_only_write_permission_or_native_access_is_missing), Modifier.padding(16.dp))
    }
}

/**
 * One round as a card. canDelete offers deleting it (disabled while isLoading); in selectMode a
 * check mark shows selected and a long press calls onLongPress.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RoundCard(
    round: ScoreRound,
    profile: String,
    canDelete: Boolean = false,
    isLoading: Boolean = false,
    onDelete: () -> Unit = {},
    selectMode: Boolean = false,
    selected: Boolean = false,
    onLongPress: () -> Unit = {},
) {
    // Tapping the card does nothing, so the long press is its only action. The test tag carries
    // the round number, for example "round-3".
    Card(Modifier.fillMaxWidth().testTag("round-${round.roundNumber}").combinedClickable(onClick = {}, onLongClick = onLongPress)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // With onCheckedChange null the check box only shows the selection; the selection
            // changes only through onLongPress.
            if (selectMode) Checkbox(checked = selected, onCheckedChange = null)
            // The weight lets the round lines take all the width the check box and delete button
            // leave free, which keeps the button at the end.
            Column(Modifier.weight(1f)) { RoundLines(round, profile) }
            if (canDelete) {
                // The delete button exists only when canDelete is set, and it is disabled while
                // isLoading is set, so it cannot start a second write while one is running.
                TextButton(onClick = onDelete, enabled = !isLoading, modifier = Modifier.testTag("delete-round")) {
                    Text(stringResource(R.string.sessions_delete_round))
                }
            }
        }
    }
}

/**
 * Shows a title with the round number and a summary that ScoreContract.roundSummary builds from
 * the points in score order. Then comes an optional first-player line, then one line per score.
 */
@Composable
private fun RoundLines(round: ScoreRound, profile: String) {
    Text(
        stringResource(R.string.sessions_round_title, round.roundNumber, ScoreContract.roundSummary(profile, round.scores.map { it.points })),
        style = MaterialTheme.typography.titleSmall,
    )
    // The first-player line appears only when the round names a starter.
    round.starterPlayerName?.let { Text(stringResource(R.string.score_first_player, it), style = MaterialTheme.typography.bodySmall) }
    round.scores.forEach { score ->
        val name = score.playerName
        // Each extra part is dropped when it does not apply. The bid is shown with the tricks, and
        // missing tricks count as 0. The raw points are shown only when they differ from the
        // counted points: raw 12 with points 0 shows the raw part, raw 12 with points 12 does not.
        // The finisher marker is shown only for the finisher.
        val extra = listOfNotNull(
            score.bid?.let { bid -> stringResource(R.string.sessions_round_bid, bid, score.tricks ?: 0) },
            score.rawPoints?.takeIf { it != score.points }?.let { raw -> stringResource(R.string.sessions_round_raw, raw) },
            stringResource(R.string.sessions_round_finisher).takeIf { score.isFinisher },
        )
        // The points part always comes first, and any extras follow, joined by " · ". A player
        // with a bid and the finisher mark gets three parts.
        Text((listOf(stringResource(R.string.sessions_round_points, name, score.points)) + extra).joinToString(" · "))
    }
}

/** Totals and ranks, the progress towards the profile's limit and the total hints of the spec. */
@Composable
internal fun ScoreStandings(detail: SessionDetailPayload) {
    // Resources are taken from the context because scoreSheetProfileSpec builds its strings from
    // Resources, not from stringResource.
    val resources = LocalContext.current.resources
    val spec = scoreSheetProfileSpec(detail, resources)
    val meta = detail.scoreProfile
    // The limit comes from the profile data and falls back to the session's winLimit. The totals
    // are passed in player order. A null progress hides the bar altogether.
    val progress = ScoreContract.sessionProgress(
        meta.profile, detail.session.scoreMode, detail.session.scoreDirection, meta.limitKind,
        meta.winLimit ?: detail.session.winLimit, detail.rounds.size, detail.players.map { it.total },
    )
    OutlinedCard(Modifier.fillMaxWidth().testTag("standings")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.sessions_standings), style = MaterialTheme.typography.titleSmall)
            progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
            // Players are sorted by rank, with unranked players after the ranked ones, and ties
            // are broken by turn order, with a missing turn order last. Ranks 2, null and 1 come
            // out as 1, 2, then the unranked player.
            detail.players.sortedWith(compareBy({ it.rank ?: Int.MAX_VALUE }, { it.turnOrder ?: Int.MAX_VALUE })).forEach { player ->
                val hint = spec.totalHint(player.total)
                // A player without a rank shows a dash instead of a number.
                Text(stringResource(R.string.sessions_standing, player.rank?.toString() ?: "–", player.name, player.total))
                hint?.let { (text, warning) ->
                    Text(text, color = if (warning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Shows the spec's title, subtitle and summary caption as three stacked lines.
 */
@Composable
internal fun ScoreSpecHeader(spec: ScoreSheetProfileSpec) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(spec.title, style = MaterialTheme.typography.titleMedium)
        Text(spec.subtitle, style = MaterialTheme.typography.bodySmall)
        Text(spec.summaryCaption, style = MaterialTheme.typography.bodySmall)
    }
}

/** How the workspace words and helps the input of a score profile. */
internal fun scoreSheetProfileSpec(detail: SessionDetailPayload, resources: Resources): ScoreSheetProfileSpec {
    // The base holds the wording shared by every branch below; each branch copies it and changes
    // only what its profile needs.
    val meta = detail.scoreProfile
    val base = ScoreSheetProfileSpec(
        title = meta.roundTitle,
        subtitle = meta.inputLabel,
        guidance = resources.getString(R.string.sessions_guidance_points),
        family = "points",
        primaryUnit = meta.scoreLabel,
        playerHint = resources.getString(R.string.sessions_hint_points),
    )
    // This is the same fallback from the profile's limit to the session's limit that
    // ScoreStandings uses.
    val limit = meta.winLimit ?: detail.session.winLimit
    val sheet = detail.categoryScoreSheet
    // The first matching branch wins. A category sheet overrides any profile name, and the generic
    // points-limit hint is reached only by profiles that none of the named branches matched.
    return when {
        // Categories of input kind boolean or checkbox get 0 and 1 as quick chips. Categories with
        // help text get a hint keyed by category id, which is the key CategorySheetEditor looks
        // up.
        sheet != null -> base.copy(
            family = "sheet",
            guidance = resources.getString(R.string.sessions_guidance_sheet),
            fieldQuickValues = sheet.sections.flatMap { it.categories }
                .filter { it.inputKind == "boolean" || it.inputKind == "checkbox" }.associate { it.id to listOf(0, 1) },
            fieldHints = sheet.sections.flatMap { it.categories }.mapNotNull { category -> category.help?.let { category.id to it } }.toMap(),
        )
        // Both profiles end at a fixed total: 100 for Skyjo and 66 otherwise, and the hint is
        // flagged as a warning. A Skyjo total of 104 gives the limit-reached hint for 100, while
        // 99 gives no hint.
        meta.profile == "six_nimmt" || meta.profile == "skyjo" -> base.copy(
            family = "penalty",
            guidance = resources.getString(if (meta.profile == "skyjo") R.string.sessions_guidance_skyjo else R.string.sessions_guidance_six_nimmt),
            totalHint = { total ->
                val end = if (meta.profile == "skyjo") 100L else 66L
                if (total >= end) resources.getString(R.string.sessions_hint_limit_reached, end) to true else null
            },
        )
        meta.profile == "wizard" -> base.copy(
            family = "tricks",
            guidance = resources.getString(R.string.sessions_guidance_wizard, detail.rounds.size + 1),
            playerHint = resources.getString(R.string.sessions_hint_wizard),
        )
        meta.profile == "druids" -> base.copy(
            guidance = resources.getString(R.string.sessions_guidance_druids),
            fieldQuickValues = mapOf("points" to listOf(0, 12, 24, 36, 48)),
        )
        meta.profile == "coop_counter" -> base.copy(family = "coop", guidance = resources.getString(R.string.sessions_guidance_coop))
        meta.profile == "rummikub" -> base.copy(
            guidance = resources.getString(R.string.sessions_guidance_rummikub),
            playerHint = resources.getString(R.string.sessions_hint_rest),
        )
        meta.profile == TichuProfile -> base.copy(family = "teams", guidance = resources.getString(R.string.sessions_guidance_tichu))
        // This hint is not a warning. It appears once a total reaches the limit: with a limit of
        // 500, a total of 500 shows it and 499 does not.
        limit != null && meta.limitKind == "points" -> base.copy(
            totalHint = { total -> if (total >= limit) resources.getString(R.string.sessions_hint_limit_reached, limit.toLong()) to false else null },
        )
        else -> base
    }
}

/** Turn timers: word and drawing games get short turns, everything else a minute. */
internal fun turnTimerConfig(profile: String, resources: Resources): TurnTimerConfig {
    // Only these four profiles count as short-turn games.
    val short = profile in setOf("tabu_word_guessing_result", "activity_creative_result", "dixit_story_points", "codenames_team_result")
    // Short games start at 60 s, offer chips of 30, 60 and 90, and step by 5. All others start at
    // 90 s, offer chips from 60 to 180, and step by 15. Both kinds allow 10 to 600 s.
    return TurnTimerConfig(
        profile = profile,
        title = resources.getString(R.string.sessions_timer_title),
        subtitle = resources.getString(R.string.sessions_timer_subtitle),
        defaultSeconds = if (short) 60 else 90,
        quickSeconds = if (short) listOf(30, 60, 90) else listOf(60, 90, 120, 180),
        minSeconds = 10,
        maxSeconds = 600,
        stepSeconds = if (short) 5 else 15,
    )
}

/**
 * A countdown whose length can be set with steppers or quick chips. It shows the seconds left
 * while running and the chosen length otherwise.
 */
@Composable
internal fun TurnTimer(config: TurnTimerConfig) {
    // Both states are remembered per profile, so switching the profile resets the chosen length
    // and stops a running countdown. The default is clamped into the allowed range.
    var seconds by remember(config.profile) { mutableIntStateOf(config.defaultSeconds.coerceIn(config.minSeconds, config.maxSeconds)) }
    // Null means stopped, a number is the seconds left, and 0 means the countdown has finished.
    var remaining by remember(config.profile) { mutableStateOf<Int?>(null) }
    // The effect's key only flips between running and stopped. Start relaunches the loop, and Stop
    // cancels it by flipping the key back. When the loop reaches 0 the key stays true, so the done
    // message remains until Stop is pressed.
    LaunchedEffect(remaining != null) {
        while ((remaining ?: 0) > 0) {
            delay(1_000)
            // Decrementing through let keeps a null value null instead of failing.
            remaining = remaining?.let { it - 1 }
        }
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(config.title, style = MaterialTheme.typography.titleSmall)
            Text(config.subtitle, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The value is clamped at the minimum. At 60 s with a step of 15 it goes to 45; at
                // 20 s it goes to 10, because 5 is below the minimum.
                TextButton(onClick = { seconds = (seconds - config.stepSeconds).coerceAtLeast(config.minSeconds) }, content = SessionDetailScreensSingletons.minusLabel)
                // While a countdown runs, this shows the seconds left instead of the chosen
                // length.
                Text(stringResource(R.string.sessions_timer_seconds, remaining ?: seconds))
                TextButton(onClick = { seconds = (seconds + config.stepSeconds).coerceAtMost(config.maxSeconds) }, content = SessionDetailScreensSingletons.plusLabel)
                if (remaining == null) {
                    // Start copies the chosen length; changing the steppers afterwards does not
                    // change a running countdown.
                    TextButton(onClick = { remaining = seconds }) { Text(stringResource(R.string.sessions_timer_start)) }
                } else {
                    TextButton(onClick = { remaining = null }) { Text(stringResource(R.string.sessions_timer_stop)) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                config.quickSeconds.forEach { quick ->
                    FilterChip(selected = seconds == quick, onClick = { seconds = quick }, label = { Text(stringResource(R.string.sessions_timer_seconds, quick)) })
                }
            }
            if (remaining == 0) Text(stringResource(R.string.sessions_timer_done), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** A number field with −5/−1/+1/+5 steppers; blank stays blank until a stepper is used. */
@Composable
private fun PointsField(label: String, value: String, enabled: Boolean, testTag: String, onChange: (String) -> Unit) {
    // A step parses the trimmed text and counts blank or non-numeric text as 0. "7" with −5 gives
    // "2", "" with +5 gives "5", and "x" with +1 gives "1". Typed text reaches onChange unchecked,
    // and its validity is checked only when saving.
    val step: (Int) -> Unit = { delta -> onChange(((value.trim().toIntOrNull() ?: 0) + delta).toString()) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The number keyboard is only offered; the field itself does not filter what is typed.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label) },
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.width(160.dp).testTag(testTag),
        )
        TextButton(onClick = { step(-5) }, enabled = enabled, content = SessionDetailScreensSingletons.minusFiveLabel)
        TextButton(onClick = { step(-1) }, enabled = enabled, content = SessionDetailScreensSingletons.minusLabel)
        TextButton(onClick = { step(1) }, enabled = enabled, content = SessionDetailScreensSingletons.plusLabel)
        TextButton(onClick = { step(5) }, enabled = enabled, content = SessionDetailScreensSingletons.plusFiveLabel)
    }
}

/**
 * A single-choice row of player chips. Tapping the selected chip calls onSelect with the same id
 * again, so a choice can be changed but never cleared here. Only the selected chip shows the check
 * mark.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlayerChoice(
    title: String,
    players: List<SessionPlayer>,
    selectedId: Int?,
    enabled: Boolean,
    tagPrefix: String,
    onSelect: (Int) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        players.forEach { player ->
            FilterChip(
                selected = selectedId == player.id,
                enabled = enabled,
                onClick = { onSelect(player.id) },
                label = { Text(player.name) },
                modifier = Modifier.testTag("$tagPrefix-${player.id}"),
                leadingIcon = if (selectedId == player.id) SessionDetailScreensSingletons.checkMark else null,
            )
        }
    }
}

/** The round input of the points profiles, with the profile's own fields. */
@Composable
internal fun RoundEditor(
    detail: SessionDetailPayload,
    players: List<SessionPlayer>,
    spec: ScoreSheetProfileSpec,
    scoreInputs: MutableState<Map<Int, String>>,
    selectedWinnerId: MutableState<Int?>,
    wizardBids: MutableState<Map<Int, String>>,
    wizardTricks: MutableState<Map<Int, String>>,
    skyjoFinisherId: MutableState<Int?>,
    druidsFiveColors: MutableState<Map<Int, Boolean>>,
    cooperativeScore: MutableState<String>,
    isLoading: Boolean,
    onSave: () -> Unit,
) {
    val meta = detail.scoreProfile
    // One flag disables every input and the save button while a write is running.
    val enabled = !isLoading
    Column(Modifier.fillMaxWidth().testTag("round-editor"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(spec.guidance, style = MaterialTheme.typography.bodyMedium)
        // Coop gets one shared field, Wizard gets a bid and a tricks field per player, and every
        // other profile gets one points field per player.
        when (meta.profile) {
            "coop_counter" -> PointsField(spec.primaryUnit, cooperativeScore.value, enabled, "coop-score") { cooperativeScore.value = it }
            "wizard" -> players.forEach { player ->
                Text(player.name, style = MaterialTheme.typography.titleSmall)
                PointsField(stringResource(R.string.sessions_wizard_bid), wizardBids.value[player.id].orEmpty(), enabled, "bid-${player.id}") {
                    // Each edit stores a new map with only this player's entry replaced, which is
                    // what lets Compose notice the change in the state holder.
                    wizardBids.value = wizardBids.value + (player.id to it)
                }
                PointsField(stringResource(R.string.sessions_wizard_tricks), wizardTricks.value[player.id].orEmpty(), enabled, "tricks-${player.id}") {
                    wizardTricks.value = wizardTricks.value + (player.id to it)
                }
            }
            else -> players.forEach { player ->
                PointsField(player.name, scoreInputs.value[player.id].orEmpty(), enabled, "points-${player.id}") {
                    scoreInputs.value = scoreInputs.value + (player.id to it)
                }
                // Druids adds a fifth-domain switch under each player's points.
                if (meta.profile == "druids") {
                    // The whole row is toggleable, so tapping the label flips the switch as well.
                    // Turning one player on replaces the map, which turns every other player off.
                    Row(
                        Modifier.toggleable(
                            value = druidsFiveColors.value[player.id] == true,
                            enabled = enabled,
                            role = Role.Switch,
                            // Only one player can take the fifth domain in a round.
                            onValueChange = { on -> druidsFiveColors.value = if (on) mapOf(player.id to true) else emptyMap() },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The switch only shows the value; the row's toggleable handles the
                        // clicks.
                        Switch(checked = druidsFiveColors.value[player.id] == true, enabled = enabled, onCheckedChange = null)
                        Text(stringResource(R.string.sessions_druids_fifth_domain))
                    }
                }
            }
        }
        // The player hint is skipped for coop, which has no per-player input.
        if (meta.profile != "coop_counter") Text(spec.playerHint, style = MaterialTheme.typography.bodySmall)
        // The winner chooser is shown under the same condition that saveRound uses to demand a
        // winner.
        if (meta.requiresWinner || meta.profile == "rummikub") {
            PlayerChoice(stringResource(R.string.sessions_round_winner), players, selectedWinnerId.value, enabled, "winner") { selectedWinnerId.value = it }
        }
        // Any profile that requires a finisher writes its choice into skyjoFinisherId, not only
        // Skyjo.
        if (meta.requiresFinisher || meta.profile == "skyjo") {
            PlayerChoice(stringResource(R.string.sessions_round_finisher), players, skyjoFinisherId.value, enabled, "finisher") { skyjoFinisherId.value = it }
        }
        Button(onClick = onSave, enabled = enabled, modifier = Modifier.testTag("save-round")) {
            Text(stringResource(R.string.sessions_save_round))
        }
    }
}

/** Tichu: a one-two finish or team A's card points (team B gets the rest of 100), and the calls. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TichuRoundEditor(
    players: List<SessionPlayer>,
    tichuOneTwo: MutableState<String?>,
    tichuTeamACards: MutableState<Int>,
    tichuCalls: MutableState<Map<Int, String>>,
    isLoading: Boolean,
    onSave: () -> Unit,
) {
    // These option ids are the values saveTichuRound sends as one_two.
    val oneTwoOptions = listOf(
        TichuOption("none", R.string.sessions_tichu_no_one_two),
        TichuOption("a", R.string.sessions_tichu_one_two_a),
        TichuOption("b", R.string.sessions_tichu_one_two_b),
    )
    // These ids are sent as each player's call, and "none" is left out when saving.
    val callOptions = listOf(
        TichuOption("none", R.string.sessions_tichu_call_none),
        TichuOption("tichu_success", R.string.sessions_tichu_success),
        TichuOption("tichu_fail", R.string.sessions_tichu_fail),
        TichuOption("grand_success", R.string.sessions_grand_success),
        TichuOption("grand_fail", R.string.sessions_grand_fail),
    )
    // No choice yet counts as no one-two finish.
    val oneTwo = tichuOneTwo.value ?: "none"
    // Teams are formed by seat parity: for players P1, P2, P3 and P4, team A is P1 and P3 and team
    // B is P2 and P4.
    val teamA = players.filterIndexed { index, _ -> index % 2 == 0 }
    val teamB = players.filterIndexed { index, _ -> index % 2 == 1 }
    Column(Modifier.fillMaxWidth().testTag("tichu-editor"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.sessions_tichu_teams, teamA.joinToString(" & ") { it.name }, teamB.joinToString(" & ") { it.name }))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            oneTwoOptions.forEach { option ->
                FilterChip(selected = oneTwo == option.id, enabled = !isLoading, onClick = { tichuOneTwo.value = option.id }, label = { Text(stringResource(option.label)) })
            }
        }
        // The card points field appears only when there is no one-two finish.
        if (oneTwo == "none") {
            // Only text that parses as a whole number is stored. Anything else is dropped, and the
            // field redraws with the last stored number.
            PointsField(stringResource(R.string.sessions_tichu_card_points), tichuTeamACards.value.toString(), !isLoading, "tichu-cards") { text ->
                text.trim().toIntOrNull()?.let { tichuTeamACards.value = it }
            }
        }
        players.forEach { player ->
            Text(player.name, style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                callOptions.forEach { option ->
                    FilterChip(
                        selected = (tichuCalls.value[player.id] ?: "none") == option.id,
                        enabled = !isLoading,
                        onClick = { tichuCalls.value = tichuCalls.value + (player.id to option.id) },
                        label = { Text(stringResource(option.label)) },
                        modifier = Modifier.testTag("call-${player.id}-${option.id}"),
                    )
                }
            }
        }
        // The preview appears only with four players, the count saveTichuRound demands. It passes
        // each team's label and ids, the one-two choice, team A's card points and the calls to
        // ScoreContract.tichuTeamTotal.
        if (players.size == 4) {
            val a = ScoreContract.tichuTeamTotal("a", oneTwo, tichuTeamACards.value, teamA.map { it.id }.toSet(), tichuCalls.value)
            val b = ScoreContract.tichuTeamTotal("b", oneTwo, tichuTeamACards.value, teamB.map { it.id }.toSet(), tichuCalls.value)
            Text(stringResource(R.string.sessions_tichu_preview, a, b))
        }
        Button(onClick = onSave, enabled = !isLoading, modifier = Modifier.testTag("save-tichu")) { Text(stringResource(R.string.sessions_save_round)) }
    }
}

/** The category sheet: one field per player and category, saved automatically after a pause. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CategorySheetEditor(
    sheet: CategoryScoreSheet,
    players: List<SessionPlayer>,
    spec: ScoreSheetProfileSpec,
    categoryInputs: MutableState<Map<String, String>>,
    status: CategoryAutosaveStatus?,
    isLoading: Boolean,
    onSaveAll: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().testTag("category-sheet"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(spec.guidance, style = MaterialTheme.typography.bodyMedium)
        Text(
            when (status) {
                CategoryAutosaveStatus.Pending -> stringResource(R.string.sessions_autosave_pending)
                CategoryAutosaveStatus.Saving -> stringResource(R.string.sessions_autosave_saving)
                CategoryAutosaveStatus.Saved -> stringResource(R.string.sessions_autosave_saved)
                is CategoryAutosaveStatus.Failed -> stringResource(R.string.sessions_autosave_failed, status.message)
                CategoryAutosaveStatus.Idle, null -> ""
            },
            modifier = Modifier.testTag("autosave-status"),
            style = MaterialTheme.typography.bodySmall,
        )
        sheet.sections.forEach { section ->
            Text(section.title, style = MaterialTheme.typography.titleMedium)
            section.categories.forEach { category ->
                Text(category.label, style = MaterialTheme.typography.titleSmall)
                spec.fieldHints[category.id]?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                players.forEach { player ->
                    val key = categoryInputKey(player.id, category.id)
                    val quick = spec.fieldQuickValues[category.id]
                    // Categories with quick values get chips in place of a text field.
                    if (quick != null) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(player.name)
                            // Neither these chips nor the text field below are disabled while
                            // loading, so typing continues during an autosave; writeScores
                            // reconciles what was typed against the answer.
                            quick.forEach { value ->
                                FilterChip(
                                    selected = categoryInputs.value[key] == value.toString(),
                                    onClick = { categoryInputs.value = categoryInputs.value + (key to value.toString()) },
                                    label = { Text(value.toString()) },
                                )
                            }
                        }
                    } else {
                        PointsField(player.name, categoryInputs.value[key].orEmpty(), true, "sheet-$key") {
                            categoryInputs.value = categoryInputs.value + (key to it)
                        }
                    }
                }
            }
        }
        // These totals come from the sheet in the payload, not from the local inputs, so they show
        // the last saved state. The total falls back to the sum of the scores when the sheet gives
        // no "total".
        sheet.players.forEach { entry ->
            val name = players.firstOrNull { it.id == entry.playerId }?.name.orEmpty()
            Text(stringResource(R.string.sessions_sheet_total, name, entry.totals["total"] ?: entry.scores.values.sum(), entry.filled, entry.totalCategories))
        }
        Button(onClick = onSaveAll, enabled = !isLoading, modifier = Modifier.testTag("save-sheet")) { Text(stringResource(R.string.sessions_save_sheet)) }
    }
}
