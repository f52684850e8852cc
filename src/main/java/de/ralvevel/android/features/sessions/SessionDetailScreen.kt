/*
 * Shows one play session: it keeps every piece of editable screen state in holders remembered per
 * session id, fills them through a reload on first composition, and then either hands off to a
 * profile-specific screen or draws the generic Play and Details tabs. Every save, delete, transfer
 * and end action runs in the composition's coroutine scope and receives the state holders
 * themselves, not their values, so it can write loading, error, conflict and fresh payload data
 * back into the screen. Category score sheets also autosave after a pause in typing, through an
 * effect that restarts on each edit. nextStarterId picks the next round's starter by seat order,
 * and the Details page and team form build their callbacks from the same payload.
 */
package de.ralvevel.android.features.sessions

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import de.ralvevel.android.R
import de.ralvevel.android.core.model.ConsoleCupProfile
import de.ralvevel.android.core.model.KniffelProfile
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.Team
import de.ralvevel.android.core.model.TeamsPayload
import de.ralvevel.android.core.model.categoryScoreSheet
import de.ralvevel.android.core.model.userDisplayName
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.LocalAuthenticatedUserId
import de.ralvevel.android.shared.roleLabel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The session-level profile of a Phase 10 journal session (its own screen). */
internal const val PhaseJournalProfile = "phase_standard_rounds_v1"

/** The session-level profile of a Flip 7 session (its own screen). */
internal const val Flip7Profile = "flip7_standard_rounds_v1"

/**
 * One session. Kniffel, Flip 7, Phase 10 journal and Console Cup sessions open their own screens;
 * every other profile gets the generic score workspace (Play) and the session's people, teams and
 * handovers (Details).
 */
@Composable
fun SessionDetailScreen(session: PlaySession, settings: AppSettings, onBack: () -> Unit) {
    // Resources are read here because the save and load actions run outside composition and cannot
    // call stringResource.
    val context = LocalContext.current
    val resources = context.resources
    // Jobs launched in this scope are cancelled when the screen leaves composition, so a save that
    // is still running is not left writing into discarded holders.
    val scope = rememberCoroutineScope()
    // Every holder below is remembered with this key, so opening a different session starts from
    // fresh state instead of carrying over inputs from the previous one.
    val key = session.id
    val isLoading = remember(key) { mutableStateOf(false) }
    val error = remember(key) { mutableStateOf<String?>(null) }
    val detail = remember(key) { mutableStateOf<SessionDetailPayload?>(null) }
    val scoreRevision = remember(key) { mutableStateOf<String?>(null) }
    val scoreConflict = remember(key) { mutableStateOf(false) }
    val scoreInputs = remember(key) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val categoryInputs = remember(key) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val lastSavedCategoryInputs = remember(key) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val categoryAutosaveStatus = remember(key) { mutableStateOf<CategoryAutosaveStatus?>(null) }
    val tichuOneTwo = remember(key) { mutableStateOf<String?>(null) }
    val tichuTeamACards = remember(key) { mutableStateOf(50) }
    val tichuCalls = remember(key) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val selectedWinnerId = remember(key) { mutableStateOf<Int?>(null) }
    val tichuStarterPlayerId = remember(key) { mutableStateOf<Int?>(null) }
    val wizardBids = remember(key) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val wizardTricks = remember(key) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val skyjoFinisherId = remember(key) { mutableStateOf<Int?>(null) }
    val druidsFiveColors = remember(key) { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
    val cooperativeScore = remember(key) { mutableStateOf("") }
    val teamsPayload = remember(key) { mutableStateOf<TeamsPayload?>(null) }
    val deletingRound = remember(key) { mutableStateOf<ScoreRound?>(null) }
    // Only the selected tab uses rememberSaveable, so it survives activity recreation; the other
    // holders start empty again and are refilled by reload.
    var mode by rememberSaveable(key) { mutableStateOf(SessionDetailMode.Play) }
    var confirmEnd by remember(key) { mutableStateOf(false) }

    // Each call launches a new coroutine that hands all the holders to runLoad. The initial
    // effect, the retry button and the reload-sheet button all share this lambda.
    val reload: () -> Unit = {
        scope.launch {
            runLoad(
                isLoading, error, settings, session, detail, scoreRevision, scoreConflict, scoreInputs, categoryInputs,
                lastSavedCategoryInputs, categoryAutosaveStatus, tichuOneTwo, tichuTeamACards, tichuCalls, selectedWinnerId,
                tichuStarterPlayerId, wizardBids, wizardTricks, skyjoFinisherId, druidsFiveColors, cooperativeScore, teamsPayload,
            )
        }
    }
    // Runs once per session id. A change of key cancels this effect and starts a new load for the
    // new session.
    LaunchedEffect(key) { reload() }

    // Reading detail.value here makes the screen recompose whenever a load or save replaces the
    // payload.
    val current = detail.value
    // Until a payload exists, only the back button, title, progress and error with retry are
    // shown. The early return keeps the profile dispatch, the autosave effect and the tabs from
    // running without data.
    if (current == null) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            Text(session.userDisplayName, style = MaterialTheme.typography.headlineSmall)
            if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = reload) { Text(stringResource(R.string.retry)) }
            }
        }
        return
    }
    // A matched profile returns that screen, and nothing below composes for it. Any profile not
    // listed falls through to the generic workspace. The Phase 10 journal screen gets the session
    // id, the viewer's id and an id-to-name map instead of the whole payload.
    when (current.session.scoreProfile) {
        KniffelProfile -> return KniffelScreen(current, settings, onBack)
        Flip7Profile -> return Flip7RoundScreen(current, settings, onBack)
        ConsoleCupProfile -> return ConsoleCupScreen(current, settings, onBack)
        PhaseJournalProfile -> return PhaseRoundScreen(
            current.session.id,
            LocalAuthenticatedUserId.current,
            settings,
            current.players.associate { it.id to it.name },
            onBack,
        )
    }

    // Editing needs an active session, write permission and no score conflict. For example, active
    // and canWrite with scoreConflict true gives false, so the read-only card replaces the editors
    // until a reload clears the conflict.
    val canEdit = current.session.active && current.session.canWrite && !scoreConflict.value
    // A non-null sheet switches the Play tab into category mode: the sheet editor and autosave are
    // used, and the starter row and rounds list are left out.
    val sheet = current.categoryScoreSheet
    // Autosave: a pause in typing saves the sheet; typing on restarts the wait.
    LaunchedEffect(categoryInputs.value, canEdit) {
        // The payload is read when the effect runs, not taken from the captured current, so the
        // save builds on the newest loaded data.
        val payload = detail.value ?: return@LaunchedEffect
        // Comparing against lastSavedCategoryInputs means a load that sets both maps to the same
        // values does not start a save, and a read-only or non-sheet session never autosaves.
        if (payload.categoryScoreSheet == null || !canEdit || categoryInputs.value == lastSavedCategoryInputs.value) return@LaunchedEffect
        // Pending is set before the wait, so the editor can show an unsaved status for the whole
        // delay.
        categoryAutosaveStatus.value = CategoryAutosaveStatus.Pending
        delay(AutosaveDelayMillis)
        categorySaveAction(
            payload, resources, isLoading, scoreConflict, detail, categoryInputs, categoryAutosaveStatus, error, settings,
            scoreRevision, lastSavedCategoryInputs,
        )
    }

    Column(Modifier.fillMaxSize().testTag("session-detail")) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            Text(current.session.userDisplayName, style = MaterialTheme.typography.headlineSmall)
            Text(
                stringResource(
                    R.string.sessions_session_header,
                    current.session.gameNightTitle,
                    stringResource(if (current.session.active) R.string.feature_active else R.string.feature_finished_514),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // The progress bar shows while any load or action holds isLoading true.
            if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // While a conflict is flagged, the only way back to editing is this reload, and it is
            // disabled while a load is already running.
            if (scoreConflict.value) {
                Text(stringResource(R.string.sessions_score_conflict), color = MaterialTheme.colorScheme.error)
                Button(onClick = reload, enabled = !isLoading.value) { Text(stringResource(R.string.sessions_reload_sheet)) }
            }
        }
        // The tab index is the enum ordinal, and the tabs are built from entries in that same
        // order, so index and tab stay aligned.
        TabRow(selectedTabIndex = mode.ordinal) {
            SessionDetailMode.entries.forEach { entry ->
                Tab(selected = mode == entry, onClick = { mode = entry }, text = { Text(stringResource(entry.label)) })
            }
        }
        when (mode) {
            SessionDetailMode.Play -> LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("score-workspace"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Standings always appear, and a read-only card comes first whenever editing is
                // not allowed.
                if (!canEdit) item(content = SessionDetailScreensSingletons.readOnlyCard)
                item { ScoreStandings(current) }
                if (canEdit) {
                    val spec = scoreSheetProfileSpec(current, resources)
                    item { ScoreSpecHeader(spec) }
                    item { TurnTimer(turnTimerConfig(current.scoreProfile.profile, resources)) }
                    // Seat order puts players without a turnOrder last (Int.MAX_VALUE) and breaks
                    // ties by id. For example, turnOrder 2, null, 1 gives the order 1, 2, null.
                    // nextStarterId uses the same ordering.
                    val players = current.players.sortedWith(compareBy({ it.turnOrder ?: Int.MAX_VALUE }, { it.id }))
                    // Only round-based sessions pick a starter. Category sheets have no rounds to
                    // start.
                    if (sheet == null) {
                        item { Text(stringResource(R.string.sessions_round_starter), style = MaterialTheme.typography.titleSmall) }
                        item {
                            // A starter the user picked wins. Otherwise the chip row highlights
                            // the seat that follows the newest round's starter.
                            val resolvedStarterId = tichuStarterPlayerId.value ?: nextStarterId(current)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The chip factory is built once per row and then called for each
                                // index, and a tap stores the chosen player id in
                                // tichuStarterPlayerId.
                                val starterChip = StarterChipItem(players, isLoading.value, { tichuStarterPlayerId.value = it }, resolvedStarterId, resources)
                                items(count = players.size) { index -> starterChip(this, index) }
                            }
                        }
                    }
                    when {
                        // The branches are checked in order: a category sheet wins over Tichu, and
                        // everything else gets the generic RoundEditor.
                        sheet != null -> item {
                            CategorySheetEditor(sheet, players, spec, categoryInputs, categoryAutosaveStatus.value, isLoading.value) {
                                scope.launch {
                                    // This explicit save uses saveCategoryScoresAction and runs
                                    // beside the autosave effect, which calls categorySaveAction.
                                    saveCategoryScoresAction(
                                        current, resources, isLoading, scoreConflict, detail, categoryInputs,
                                        categoryAutosaveStatus, error, settings, scoreRevision, lastSavedCategoryInputs,
                                    )
                                }
                            }
                        }
                        // Tichu is recognised either from the resolved score profile or from the
                        // session-level profile string.
                        current.scoreProfile.profile == TichuProfile || current.session.scoreProfile == TichuProfile -> item {
                            TichuRoundEditor(players, tichuOneTwo, tichuTeamACards, tichuCalls, isLoading.value) {
                                scope.launch {
                                    // Besides the Tichu inputs, the action receives the generic
                                    // and category holders as well, so it can reset or update them
                                    // after a save.
                                    tichuRoundSaveAction(
                                        current, resources, isLoading, scoreConflict, detail, error, tichuOneTwo,
                                        tichuTeamACards, tichuCalls, settings, scoreRevision, tichuStarterPlayerId,
                                        scoreInputs, selectedWinnerId, categoryInputs, lastSavedCategoryInputs,
                                        categoryAutosaveStatus,
                                    )
                                }
                            }
                        }
                        else -> item {
                            RoundEditor(
                                current, players, spec, scoreInputs, selectedWinnerId, wizardBids, wizardTricks,
                                skyjoFinisherId, druidsFiveColors, cooperativeScore, isLoading.value,
                            ) {
                                // SessionDetailSaveRound implements suspend (CoroutineScope) ->
                                // Unit, so it can be passed directly as the launch block. It
                                // captures the payload and the holders at the moment of the tap.
                                scope.launch(
                                    block = SessionDetailSaveRound(
                                        current, resources, isLoading, scoreConflict, detail, error, tichuOneTwo,
                                        tichuTeamACards, tichuCalls, settings, scoreRevision, tichuStarterPlayerId,
                                        scoreInputs, selectedWinnerId, categoryInputs, lastSavedCategoryInputs,
                                        categoryAutosaveStatus, wizardBids, wizardTricks, skyjoFinisherId,
                                        druidsFiveColors, cooperativeScore,
                                    ),
                                )
                            }
                        }
                    }
                }
                // Round history is shown only without a category sheet. Keys built from round ids
                // keep each row's item state attached to its round when the order changes.
                if (sheet == null) {
                    val rounds = current.rounds.sortedWith(RoundNumberDescendingComparator())
                    item { Text(stringResource(R.string.sessions_rounds, rounds.size), style = MaterialTheme.typography.titleMedium) }
                    // The round item receives deletingRound, and the confirmation dialog below
                    // opens whenever that holder is non-null.
                    val roundItem = SessionDetailScreenRoundItem(rounds, current, deletingRound, isLoading)
                    items(count = rounds.size, key = { index -> "round-" + rounds[index].id }) { index -> roundItem(this, index) }
                }
            }
            // Every Details callback launches its action with the holders it must update. Ending
            // the session only opens the confirmation dialog here.
            SessionDetailMode.Details -> SessionDetailsPage(
                current = current,
                teams = teamsPayload.value,
                busy = isLoading.value,
                onEnd = { confirmEnd = true },
                onTransferHost = { playerId ->
                    scope.launch { runTransferHost(current, playerId, detail, isLoading, scoreConflict, error, settings) }
                },
                onTransferWriter = { userId ->
                    scope.launch { runTransferWriter(current, userId, detail, isLoading, scoreConflict, error, settings) }
                },
                onCreateTeam = { name, color, emoji ->
                    scope.launch { createTeamAction(current, name, color, emoji, isLoading, error, settings, teamsPayload) }
                },
                onAssign = { team, ids ->
                    scope.launch { assignTeamAction(team, ids, isLoading, error, settings, teamsPayload) }
                },
                onTeamImage = { team, uri ->
                    scope.launch { uploadTeamImageAction(team, uri, isLoading, error, context, settings, teamsPayload) }
                },
            )
        }
    }

    // The round is captured by let, and the holder is cleared before the deletion starts, so the
    // dialog closes at once while the request runs.
    deletingRound.value?.let { round ->
        AlertDialog(
            onDismissRequest = { deletingRound.value = null },
            title = { Text(stringResource(R.string.sessions_delete_round_title, round.roundNumber)) },
            text = { Text(stringResource(R.string.sessions_delete_round_message)) },
            confirmButton = {
                TextButton(onClick = {
                    deletingRound.value = null
                    scope.launch {
                        deleteRoundAction(
                            current, round, isLoading, scoreConflict, detail, error, settings, scoreRevision, scoreInputs,
                            categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus, resources,
                        )
                    }
                }) { Text(stringResource(R.string.sessions_delete_round)) }
            },
            dismissButton = { TextButton(onClick = { deletingRound.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // The session is ended only after this confirmation. Cancel and dismiss just clear the flag.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            title = { Text(stringResource(R.string.sessions_end_session_title)) },
            text = { Text(stringResource(R.string.sessions_end_session_message, current.session.userDisplayName)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmEnd = false
                    scope.launch {
                        // Ending receives every holder, including the original session and
                        // teamsPayload, so all screen state can be refreshed afterwards.
                        runEndSession(
                            current, isLoading, scoreConflict, error, settings, scoreRevision, session, detail, scoreInputs,
                            categoryInputs, lastSavedCategoryInputs, categoryAutosaveStatus, tichuOneTwo, tichuTeamACards,
                            tichuCalls, selectedWinnerId, tichuStarterPlayerId, wizardBids, wizardTricks, skyjoFinisherId,
                            druidsFiveColors, cooperativeScore, teamsPayload,
                        )
                    }
                }) { Text(stringResource(R.string.sessions_end_session)) }
            },
            dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** The round after the newest starts with the next seat after its starter. */
internal fun nextStarterId(detail: SessionDetailPayload): Int? {
    // Seats follow the same ordering as the Play tab: turnOrder with missing values last, then id.
    val seats = detail.players.sortedWith(compareBy({ it.turnOrder ?: Int.MAX_VALUE }, { it.id })).map { it.id }
    // The starter comes from the round with the highest number. With no rounds, or when that round
    // has no starter, the first seat starts, which is null when there are no players.
    val last = detail.rounds.maxByOrNull { it.roundNumber }?.starterPlayerId ?: return seats.firstOrNull()
    // indexOf gives -1 when that starter is no longer among the players.
    val index = seats.indexOf(last)
    // An unknown starter falls back to the first seat, and otherwise the next seat wraps around.
    // For example, seats [4, 7, 9] with last starter 9 give index 2, and (2 + 1) % 3 = 0, which is
    // player 4. An empty seat list always gives -1 here, so the modulo never sees a size of zero.
    return if (index < 0) seats.firstOrNull() else seats[(index + 1) % seats.size]
}

/** Players and winners, teams, host and scorekeeping handovers, and ending the session. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SessionDetailsPage(
    current: SessionDetailPayload,
    teams: TeamsPayload?,
    busy: Boolean,
    onEnd: () -> Unit,
    onTransferHost: (Int) -> Unit,
    onTransferWriter: (Int) -> Unit,
    onCreateTeam: (String, String, String) -> Unit,
    onAssign: (Team, List<Int>) -> Unit,
    onTeamImage: (Team, android.net.Uri) -> Unit,
) {
    val resources = LocalContext.current.resources
    val viewerUserId = LocalAuthenticatedUserId.current
    val info = current.session
    val access = info.writeAccess
    // The picker result carries only a uri, so this remembers which team the picker was opened
    // for.
    var imageTeam by remember { mutableStateOf<Team?>(null) }
    // The image is uploaded only when both a uri and a team exist. The team is cleared in every
    // case, so cancelling the picker also resets it.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val team = imageTeam
        if (uri != null && team != null) onTeamImage(team, uri)
        imageTeam = null
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("session-details"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A role with no label shows no line.
                info.viewerRole.roleLabel(resources)?.let { Text(it) }
                Text(stringResource(R.string.sessions_scorekeeper, access.currentName))
                // Winners come from both the winnerIds list and the single winnerId. Because the
                // filter runs over players, a player matching both is listed once.
                val winners = current.players.filter { it.id in info.winnerIds || it.id == info.winnerId }.map { it.name }
                if (winners.isNotEmpty()) Text(stringResource(R.string.sessions_winners, winners.joinToString(", ")))
            }
        }
        // The teams section, including the create form, appears only for team games.
        if (info.isTeamGame) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SessionDetailScreensSingletons.teamsIcon()
                    Text(stringResource(R.string.sessions_teams), style = MaterialTheme.typography.titleMedium)
                }
            }
            // Before teams load, the payload is null and the section shows no cards.
            val teamList = teams?.teams.orEmpty()
            items(count = teamList.size, key = { "team-" + teamList[it].id }) { index ->
                val team = teamList[index]
                // A set of member ids drives both chip selection and the toggle in onClick.
                val members = team.members.map { it.id }.toSet()
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Blank parts are skipped. For example, an empty emoji with the name Red
                        // shows just Red, without a leading space.
                        Text(listOf(team.emoji, team.name).filter { it.isNotBlank() }.joinToString(" "), style = MaterialTheme.typography.titleSmall)
                        team.image?.let { image ->
                            AsyncImage(
                                model = image,
                                contentDescription = stringResource(R.string.sessions_team_image),
                                modifier = Modifier.size(72.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        Text(stringResource(R.string.sessions_team_points, team.totalPoints))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A tap sends the whole new member list, sorted, not a single change.
                            // For example, members {2, 5} with a tap on 3 send [2, 3, 5], and a
                            // tap on 5 sends [2]. The chips can be tapped only while the session
                            // is active and nothing is busy.
                            current.players.forEach { player ->
                                FilterChip(
                                    selected = player.id in members,
                                    enabled = info.active && !busy,
                                    onClick = {
                                        val ids = if (player.id in members) members - player.id else members + player.id
                                        onAssign(team, ids.sorted())
                                    },
                                    label = { Text(player.name) },
                                )
                            }
                        }
                        // The team is stored before launching the picker so the result callback
                        // knows where the image goes. The picker is limited to image MIME types.
                        TextButton(enabled = !busy, onClick = {
                            imageTeam = team
                            pickImage.launch("image/*")
                        }) { Text(stringResource(R.string.sessions_team_image)) }
                    }
                }
            }
            // New teams can be created only while the session is active.
            if (info.active) item { CreateTeamForm(busy, onCreateTeam) }
        }
        // Host candidates are filtered from the players by their linked user id and the viewer's
        // id. An empty list shows a message instead of buttons.
        if (canTransferHosting(info.active, info.viewerRole)) {
            val candidates = current.players.filter { isHostingCandidate(it.linkedUserId, viewerUserId) }
            item { Text(stringResource(R.string.sessions_transfer_host), style = MaterialTheme.typography.titleMedium) }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (candidates.isEmpty()) Text(stringResource(R.string.sessions_no_host_candidates))
                    candidates.forEach { player ->
                        TextButton(enabled = !busy, onClick = { onTransferHost(player.id) }) { Text(player.name) }
                    }
                }
            }
        }
        // The current scorekeeper is left out of the candidates, so a handover always goes to
        // someone else.
        if (canTransferScorekeeping(info.active, access.canTransfer)) {
            item { Text(stringResource(R.string.sessions_transfer_scorekeeping), style = MaterialTheme.typography.titleMedium) }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    access.candidates.filterNot { it.isCurrent }.forEach { candidate ->
                        TextButton(enabled = !busy, onClick = { onTransferWriter(candidate.userId) }) { Text(candidate.name) }
                    }
                }
            }
        }
        // The end button appears only to someone who can write to an active session.
        if (info.active && info.canWrite) {
            item {
                Button(onClick = onEnd, enabled = !busy, modifier = Modifier.testTag("end-session")) {
                    Text(stringResource(R.string.sessions_end_session))
                }
            }
        }
    }
}

@Composable
private fun CreateTeamForm(busy: Boolean, onCreate: (String, String, String) -> Unit) {
    // The form state is local to this composable and is not keyed by session.
    var name by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("") }
    var color by remember { mutableStateOf(TeamColors.first()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.sessions_create_team), style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.sessions_team_name)) }, singleLine = true)
        // take(4) keeps at most four UTF-16 chars of the emoji input.
        OutlinedTextField(emoji, { emoji = it.take(4) }, label = { Text(stringResource(R.string.sessions_team_emoji)) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TeamColors.forEach { option ->
                FilterChip(selected = color == option, onClick = { color = option }, label = { Text(option) })
            }
        }
        // Creating needs a non-blank name and no running action. After a create, the name and
        // emoji are cleared but the chosen color stays.
        Button(
            enabled = !busy && name.isNotBlank(),
            onClick = {
                onCreate(name, color, emoji)
                name = ""
                emoji = ""
            },
        ) { Text(stringResource(R.string.sessions_create_team)) }
    }
}

/**
 * The hex strings serve both as chip labels and as the color value sent on create. The first entry
 * is the form's default.
 */
private val TeamColors = listOf("#f08a4b", "#4b8bf0", "#53b36b", "#b35bd6")

/**
 * Length of the typing pause, in milliseconds, that triggers a category-sheet autosave.
 */
private const val AutosaveDelayMillis = 800L
