package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Chart payload of a highscore update.
 *
 * Chart fields are kept loose so callers can switch on [type].
 */
@Serializable
data class HighscoreChartPayload(
    /**
     * Chart discriminator. May be `null` when the type is omitted.
     */
    val type: String? = null,
    val labels: List<String> = emptyList(),
    val values: List<Double> = emptyList(),
    /** Optional secondary value series. */
    val values2: List<Double>? = null,
    /** Optional label for the secondary series. */
    val label2: String? = null,
    /** Optional meta line. */
    val meta: String? = null,
    val badges: List<String> = emptyList(),
    /**
     * Multi-series datasets, kept as raw JSON.
     */
    val datasets: JsonElement? = null,
    val error: String? = null,
)
