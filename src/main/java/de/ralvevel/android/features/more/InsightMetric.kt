/*
 * Holds one metric's id, two display texts and optional string parameters.
 */
package de.ralvevel.android.features.more

internal data class InsightMetric(
    val id: String,
    val title: String,
    val subtitle: String,
    val parameters: Map<String, String> = emptyMap()
)
