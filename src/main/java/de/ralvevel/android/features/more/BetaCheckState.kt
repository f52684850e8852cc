/*
 * The four outcomes a beta check can report, starting at Pending.
 */
package de.ralvevel.android.features.more

internal enum class BetaCheckState {
    Pending,
    Pass,
    Warning,
    Fail,
}
