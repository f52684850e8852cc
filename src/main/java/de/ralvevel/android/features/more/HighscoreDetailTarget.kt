/*
 * Bundles the title, intro and metrics for one highscore detail.
 */
package de.ralvevel.android.features.more

internal data class HighscoreDetailTarget(
    val title: String,
    val intro: String,
    val metrics: List<InsightMetric>,
)
