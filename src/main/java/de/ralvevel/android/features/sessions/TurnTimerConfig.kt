/*
 * Turn timer settings: profile texts, default and quick-pick seconds, plus the allowed range and
 * step.
 */
package de.ralvevel.android.features.sessions

internal data class TurnTimerConfig(
    val profile: String,
    val title: String,
    val subtitle: String,
    val defaultSeconds: Int,
    val quickSeconds: List<Int>,
    val minSeconds: Int,
    val maxSeconds: Int,
    val stepSeconds: Int
)
