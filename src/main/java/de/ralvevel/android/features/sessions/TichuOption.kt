/*
 * Holds one Tichu choice as an identifier string plus an integer label.
 */
package de.ralvevel.android.features.sessions

internal data class TichuOption(val id: String, val label: Int)
