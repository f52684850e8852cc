/*
 * Maps a grid index to the content type of that item.
 */
package de.ralvevel.android.features.games

private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
