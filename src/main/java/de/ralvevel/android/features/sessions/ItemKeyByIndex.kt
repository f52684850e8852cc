/*
 * Maps a list index to that player's key using the supplied key function.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.SessionPlayer

private class ItemKeyByIndex(
    private val key: (SessionPlayer) -> Any?,
    private val items: List<SessionPlayer>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
