/*
 * Builds slot names: one fixed meeting slot plus slots keyed by quick-game or session id.
 */
package de.ralvevel.android.core.starts

object StartSlots {
    const val Meeting = "meeting"
    fun quickGame(id: Int): String = "quick:$id"
    fun inMeeting(id: Int): String = "session:$id"
}
