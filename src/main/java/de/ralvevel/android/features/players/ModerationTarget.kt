package de.ralvevel.android.features.players

/**
 * File-private, so it cannot be used outside this file.
 */
private data class ModerationTarget(val id: Int, val name: String)
