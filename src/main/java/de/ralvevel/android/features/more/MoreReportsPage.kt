/*
 * Loads and shows the server's reports: stats, competition and team results, plus highscore charts
 * for a single game. load fetches stats and competition in parallel, then the teams of the most
 * recent result. Tapping a top game builds a HighscoreDetailTarget with two metrics, tapping a
 * metric fetches its chart, and tapping a team session swaps in that session's teams. All requests
 * share one error state, while only load drives the progress bar and the reload button.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.api.highscoreMetricChart
import de.ralvevel.android.core.model.CompetitionPayload
import de.ralvevel.android.core.model.HighscoreChartPayload
import de.ralvevel.android.core.model.StatsActivityPoint
import de.ralvevel.android.core.model.StatsGame
import de.ralvevel.android.core.model.StatsPayload
import de.ralvevel.android.core.model.TeamsPayload
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * More > Reports: the stats, the competition, the highscores of a game (its detail target with
 * its metrics, each metric's chart on demand) and the team comparison, each as the server sends it.
 */
@Composable
internal fun MoreReportsPage(baseUrl: MutableState<String>) {
    val resources = LocalResources.current
    val coroutineScope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<StatsPayload?>(null) }
    val competition = remember { mutableStateOf<CompetitionPayload?>(null) }
    val teams = remember { mutableStateOf<TeamsPayload?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The game whose highscores are open; set by tapping a top game and null until then.
    val detailTarget = remember { mutableStateOf<HighscoreDetailTarget?>(null) }
    val selectedMetric = remember { mutableStateOf<InsightMetric?>(null) }
    // The chart of the selected metric. It is cleared whenever a metric or game is chosen, so an
    // older chart never shows under a newer choice.
    val chart = remember { mutableStateOf<HighscoreChartPayload?>(null) }

    // Stats and competition are fetched at once inside coroutineScope. If either fails, the scope
    // cancels the other and rethrows, and runCatching turns that into the error, so competition
    // and teams keep their previous values. With no recent result, the teams become null. Loading
    // is cleared after either outcome.
    suspend fun load(base: String) {
        loading.value = true
        error.value = null
        runCatching {
            val api = RalveVelApi.shared
            coroutineScope {
                val statsLoad = async { api.stats(base) }
                val competitionLoad = async { api.competition(base) }
                stats.value = statsLoad.await()
                competition.value = competitionLoad.await()
            }
            // Teams belong to a session: the latest result's teams first, with the sessions that
            // have teams to switch to.
            teams.value = stats.value?.recentResults?.firstOrNull()?.let { api.teams(base, it.id) }
        }.onFailure { error.value = it.localizedMessage ?: resources.getString(R.string.reports_load_failed) }
        loading.value = false
    }

    // Selecting a metric clears the old chart at once. The chart area stays empty until the new
    // chart arrives; on failure it stays empty while the shared error shows.
    fun openMetric(metric: InsightMetric) {
        selectedMetric.value = metric
        chart.value = null
        coroutineScope.launch {
            runCatching { RalveVelApi.shared.highscoreMetricChart(baseUrl.value, metric.id, metric.parameters) }
                .onSuccess { chart.value = it }
                .onFailure { error.value = it.localizedMessage ?: resources.getString(R.string.reports_load_failed) }
        }
    }

    // Replaces the whole teams payload with the chosen session's, so the list of other sessions
    // then comes from the new payload.
    fun openTeams(sessionId: Int) {
        coroutineScope.launch {
            runCatching { RalveVelApi.shared.teams(baseUrl.value, sessionId) }
                .onSuccess { teams.value = it }
                .onFailure { error.value = it.localizedMessage ?: resources.getString(R.string.reports_load_failed) }
        }
    }

    // Runs on opening and on each URL change; a blank URL skips the load.
    LaunchedEffect(baseUrl.value) {
        if (baseUrl.value.isNotBlank()) load(baseUrl.value)
    }

    MorePage {
        MoreMessages(message = null, error = error.value)
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Disabled while a load runs; the reload uses the URL current at the press.
        OutlinedButton(enabled = !loading.value, onClick = { coroutineScope.launch { load(baseUrl.value) } }) {
            Text(stringResource(R.string.reports_reload))
        }

        stats.value?.let { payload ->
            MoreSection(stringResource(R.string.reports_stats_title)) {
                MoreValueRow(stringResource(R.string.reports_sessions_total), payload.summary.sessionsTotal.toString())
                MoreValueRow(stringResource(R.string.reports_games_played), payload.summary.gamesPlayed.toString())
                MoreValueRow(stringResource(R.string.reports_players_total), payload.summary.playersTotal.toString())
                MoreValueRow(stringResource(R.string.reports_scores_total), payload.summary.scoresTotal.toString())
                // Averages go through formatted, so whole numbers show without a decimal.
                MoreValueRow(stringResource(R.string.reports_average_points), payload.summary.averagePoints.formatted())
            }
            if (payload.topGames.isNotEmpty()) {
                MoreSection(stringResource(R.string.reports_top_games)) {
                    Text(stringResource(R.string.reports_top_games_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    payload.topGames.forEach { game ->
                        ListItem(
                            headlineContent = { Text(game.label()) },
                            supportingContent = {
                                Text(stringResource(R.string.reports_game_line, game.sessionsCount, game.averagePoints.formatted()))
                            },
                            modifier = Modifier.clickable {
                                // Opening a game resets the metric and the chart, so the detail
                                // section starts with only its metric list.
                                detailTarget.value = game.highscoreTarget(resources)
                                selectedMetric.value = null
                                chart.value = null
                            },
                        )
                    }
                }
            }
            if (payload.topPlayers.isNotEmpty()) {
                MoreSection(stringResource(R.string.reports_top_players)) {
                    payload.topPlayers.forEach { player ->
                        ListItem(
                            headlineContent = { Text(player.name) },
                            supportingContent = {
                                Text(
                                    stringResource(
                                        R.string.reports_player_line,
                                        player.sessionsCount,
                                        player.winsCount,
                                        player.pointsTotal,
                                        player.averagePoints.formatted(),
                                    )
                                )
                            },
                        )
                    }
                }
            }
            if (payload.recentResults.isNotEmpty()) {
                MoreSection(stringResource(R.string.reports_recent_results)) {
                    // The headline falls back from the full display name to the display name, then
                    // the custom name, then the game name; a missing high or low score shows as a
                    // dash.
                    payload.recentResults.forEach { result ->
                        ListItem(
                            headlineContent = {
                                Text(result.fullDisplayName ?: result.displayName ?: result.customName ?: result.gameName)
                            },
                            overlineContent = { Text(result.gameNightTitle) },
                            supportingContent = {
                                Text(
                                    stringResource(
                                        R.string.reports_result_line,
                                        result.playersCount,
                                        result.highScore?.toString() ?: "–",
                                        result.lowScore?.toString() ?: "–",
                                    )
                                )
                            },
                        )
                    }
                }
            }
            if (payload.activity.isNotEmpty()) {
                MoreSection(stringResource(R.string.reports_activity)) { ActivityBars(payload.activity) }
            }
        }

        detailTarget.value?.let { target ->
            MoreSection(target.title) {
                Text(target.intro, color = MaterialTheme.colorScheme.onSurfaceVariant)
                target.metrics.forEach { metric ->
                    ListItem(
                        headlineContent = { Text(metric.title) },
                        supportingContent = { Text(metric.subtitle) },
                        modifier = Modifier.clickable { openMetric(metric) },
                    )
                }
                // The chart appears only when a metric is chosen and its chart has arrived.
                if (selectedMetric.value != null) {
                    chart.value?.let { HighscoreChart(it) }
                }
            }
        }

        // A blank season name falls back to the generic competition title.
        competition.value?.let { payload ->
            MoreSection(payload.seasonName.ifBlank { stringResource(R.string.reports_competition_title) }) {
                MoreValueRow(stringResource(R.string.reports_players_total), payload.summary.players.toString())
                MoreValueRow(stringResource(R.string.reports_games_played), payload.summary.games.toString())
                MoreValueRow(stringResource(R.string.reports_sessions_total), payload.summary.sessions.toString())
                MoreValueRow(stringResource(R.string.reports_decided), payload.summary.decided.toString())
                payload.champion?.let {
                    MoreValueRow(stringResource(R.string.reports_champion), stringResource(R.string.reports_wins_line, it.name, it.wins))
                }
                if (payload.winLeaders.isNotEmpty()) {
                    Text(stringResource(R.string.reports_win_leaders), style = MaterialTheme.typography.titleSmall)
                    payload.winLeaders.forEach { MoreValueRow(it.name, it.wins.toString()) }
                }
                if (payload.scoreLeaders.isNotEmpty()) {
                    Text(stringResource(R.string.reports_score_leaders), style = MaterialTheme.typography.titleSmall)
                    payload.scoreLeaders.forEach { MoreValueRow(it.name, it.total.toString()) }
                }
                if (payload.mostPlayedGames.isNotEmpty()) {
                    Text(stringResource(R.string.reports_most_played), style = MaterialTheme.typography.titleSmall)
                    payload.mostPlayedGames.forEach { MoreValueRow(it.name, it.sessionsCount.toString()) }
                }
                payload.challenges.forEach { challenge ->
                    ListItem(
                        overlineContent = { Text(challenge.label) },
                        headlineContent = { Text(challenge.title) },
                        supportingContent = { Text(challenge.text) },
                        trailingContent = { Text(challenge.value) },
                    )
                }
                if (payload.activity.isNotEmpty()) ActivityBars(payload.activity)
            }
        }

        // The section appears when there are teams or team sessions; either one alone is enough.
        teams.value?.let { payload ->
            if (payload.teams.isNotEmpty() || payload.teamSessions.isNotEmpty()) {
                MoreSection(stringResource(R.string.reports_teams_title)) {
                    // A blank emoji or name is dropped before joining, so an empty emoji with the
                    // name "Red" gives "Red".
                    payload.teams.sortedWith(ReportsTeamComparator()).forEach { team ->
                        ListItem(
                            headlineContent = { Text(listOf(team.emoji, team.name).filter { it.isNotBlank() }.joinToString(" ")) },
                            supportingContent = { Text(stringResource(R.string.reports_team_members, team.membersCount)) },
                            trailingContent = { Text(team.totalPoints.toString()) },
                        )
                    }
                    // The shown teams' session comes from the first team and is left out of the
                    // switch list; with no teams it is null, so every team session is offered.
                    val shownSession = payload.teams.firstOrNull()?.sessionId
                    payload.teamSessions.filter { it.id != shownSession }.forEach { session ->
                        ListItem(
                            overlineContent = { Text(session.gameNightTitle) },
                            headlineContent = { Text(session.displayName ?: session.gameName) },
                            supportingContent = { Text(stringResource(R.string.reports_team_session_line, session.teamsCount, session.playersCount)) },
                            modifier = Modifier.clickable { openTeams(session.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws each point as a labelled bar scaled to the largest value; callers pass only non-empty
 * lists, because maxOf throws on an empty one.
 */
@Composable
private fun ActivityBars(points: List<StatsActivityPoint>) {
    // The floor of 1 keeps the division defined when every value is 0. For example, values 3 and 6
    // give bars of 0.5 and 1.0, and all-zero values give empty bars.
    val highest = points.maxOf { it.value }.coerceAtLeast(1)
    points.forEach { point ->
        Column {
            MoreValueRow(point.label, point.value.toString())
            LinearProgressIndicator(progress = { point.value.toFloat() / highest }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Rows follow the labels, not the values: a label without a value shows 0. The second series is
 * added only where values2 has an entry, so 12.0 with label2 "Wins" and 3.0 reads "12 · Wins 3".
 */
@Composable
private fun HighscoreChart(chart: HighscoreChartPayload) {
    chart.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    chart.meta?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // The largest value sets the full bar length; if there are no values, or the largest is not
    // positive, 1.0 is used instead.
    val highest = chart.values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    chart.labels.forEachIndexed { index, label ->
        val value = chart.values.getOrNull(index) ?: 0.0
        val second = chart.values2?.getOrNull(index)
        Column {
            MoreValueRow(
                label,
                if (second == null) value.formatted() else "${value.formatted()} · ${chart.label2.orEmpty()} ${second.formatted()}".trim(),
            )
            LinearProgressIndicator(progress = { (value / highest).toFloat() }, modifier = Modifier.fillMaxWidth())
        }
    }
    // Any badges end the chart as one joined line.
    if (chart.badges.isNotEmpty()) Text(chart.badges.joinToString(" · "))
}

/**
 * Name fallback: the full display name, then the display name, then the custom name, and finally
 * the game's name.
 */
private fun StatsGame.label(): String = fullDisplayName ?: displayName ?: customName ?: name

/** The highscores of one game: the best score per player and the wins per player. */
private fun StatsGame.highscoreTarget(resources: Resources): HighscoreDetailTarget {
    // Both metrics share one parameter map, so a game with id 7 sends {"game_id": "7"} with either
    // chart request; the intro reuses the game's line from the top games list.
    val parameters = mapOf("game_id" to id.toString())
    return HighscoreDetailTarget(
        title = resources.getString(R.string.reports_highscores_of, label()),
        intro = resources.getString(R.string.reports_game_line, sessionsCount, averagePoints.formatted()),
        metrics = listOf(
            InsightMetric(
                id = "best_scores",
                title = resources.getString(R.string.reports_metric_best_scores),
                subtitle = resources.getString(R.string.reports_metric_best_scores_hint),
                parameters = parameters,
            ),
            InsightMetric(
                id = "wins",
                title = resources.getString(R.string.reports_metric_wins),
                subtitle = resources.getString(R.string.reports_metric_wins_hint),
                parameters = parameters,
            ),
        ),
    )
}

/**
 * Whole numbers drop the fraction, so 4.0 gives "4". Other values are rounded to one decimal with
 * Locale.ROOT, so 3.14 gives "3.1" with a dot whatever the device locale.
 */
private fun Double.formatted(): String =
    if (this % 1.0 == 0.0) toLong().toString() else String.format(Locale.ROOT, "%.1f", this)
