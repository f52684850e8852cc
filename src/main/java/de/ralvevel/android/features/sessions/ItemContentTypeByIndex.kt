/*
 * Turns a per-player content-type function into an index-based lookup over a fixed player list.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.SessionPlayer

private class ItemContentTypeByIndex(
    private val contentType: (SessionPlayer) -> Any?,
    private val items: List<SessionPlayer>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
