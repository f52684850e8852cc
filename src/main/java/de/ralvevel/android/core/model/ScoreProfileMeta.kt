/*
 * Holds one score profile's settings as a kotlinx.serialization model, where each snake_case key
 * is mapped onto a Kotlin property by its @SerialName and every property has a default so partial
 * input still decodes.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys are optional when decoding: input with only
 * "profile" still yields inputKind "per_player_points", allowsNegative true, and winLimit,
 * maxRounds and consoleCup null.
 */
@Serializable
data class ScoreProfileMeta(
    val profile: String = "simple_points",
    @SerialName("native_input")
    val nativeInput: Boolean = false,
    @SerialName("input_kind")
    val inputKind: String = "per_player_points",
    @SerialName("round_title")
    val roundTitle: String = "Neue Runde",
    @SerialName("input_label")
    val inputLabel: String = "Punkte",
    @SerialName("score_label")
    val scoreLabel: String = "Punkte",
    @SerialName("requires_winner")
    val requiresWinner: Boolean = false,
    @SerialName("requires_finisher")
    val requiresFinisher: Boolean = false,
    @SerialName("allows_negative")
    val allowsNegative: Boolean = true,
    @SerialName("supports_undo")
    val supportsUndo: Boolean = true,
    @SerialName("limit_kind")
    val limitKind: String = "points",
    @SerialName("win_limit")
    val winLimit: Int? = null,
    @SerialName("max_rounds")
    val maxRounds: Int? = null,
    @SerialName("release_status")
    val releaseStatus: String? = null,
    val experience: String? = null,
    @SerialName("rules_verified")
    val rulesVerified: Boolean = false,
    @SerialName("launch_scope")
    val launchScope: String? = null,
    @SerialName("console_cup")
    val consoleCup: ConsoleCupCapabilities? = null,
)
