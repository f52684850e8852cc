/*
 * Models a statistics payload for kotlinx.serialization: one summary plus lists of top games, top
 * players, activity points and recent results.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The defaults let absent JSON keys decode to empty lists or a default summary.
 */
@Serializable
data class StatsPayload(
    val summary: StatsSummary = StatsSummary(),
    @SerialName("top_games") val topGames: List<StatsGame> = emptyList(),
    @SerialName("top_players") val topPlayers: List<StatsPlayer> = emptyList(),
    val activity: List<StatsActivityPoint> = emptyList(),
    @SerialName("recent_results") val recentResults: List<StatsRecentResult> = emptyList(),
)
