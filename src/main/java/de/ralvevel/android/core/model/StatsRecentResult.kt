/*
 * Holds one recent session's statistics as decoded by kotlinx.serialization, mapping each
 * snake_case JSON key onto a camelCase property; only id has no default, so it is the one key the
 * input must carry.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the input takes the default value, so a payload holding only id decodes with
 * empty names, playersCount 0 and null scores.
 */
@Serializable
data class StatsRecentResult(
    val id: Int,
    @SerialName("session_code")    val sessionCode: String     = "",
    @SerialName("started_at")      val startedAt: String?      = null,
    @SerialName("game_name")       val gameName: String        = "",
    @SerialName("custom_name")     val customName: String?     = null,
    @SerialName("display_name")    val displayName: String?    = null,
    @SerialName("full_display_name") val fullDisplayName: String? = null,
    @SerialName("game_night_title") val gameNightTitle: String = "",
    @SerialName("players_count")   val playersCount: Int       = 0,
    @SerialName("high_score")      val highScore: Int?         = null,
    @SerialName("low_score")       val lowScore: Int?          = null,
)
