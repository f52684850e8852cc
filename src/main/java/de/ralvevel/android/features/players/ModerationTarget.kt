package de.ralvevel.android.features.players

/**
 * The user a report or block is about, as the report and block dialogs show it.
 */
internal data class ModerationTarget(val id: Int, val name: String)
