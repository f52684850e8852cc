/*
 * Builds a form-encoded query from the metric and its parameters and fetches the chart with a GET
 * request.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.core.model.HighscoreChartPayload
import java.net.URLEncoder

/**
 * The highscore chart of one metric (More > Reports); the metric and its parameters, e.g.
 * game_id, go into the query.
 */
suspend fun RalveVelApi.highscoreMetricChart(baseUrl: String, metric: String, parameters: Map<String, String>): HighscoreChartPayload {
    // metric comes first, and a parameter named metric replaces it. Example: metric "wins" with
    // game_id "3" gives metric=wins&game_id=3.
    val query = (mapOf("metric" to metric) + parameters).entries.joinToString("&") { (name, value) ->
        URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
    }
    return request<HighscoreChartPayload>("api/v1/highscores.php?$query", baseUrl, null, null, "GET", emptyMap(), true)
}
