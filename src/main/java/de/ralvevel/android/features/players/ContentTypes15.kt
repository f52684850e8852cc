/*
 * Turns an index into the content type of that list item; out-of-range indexes throw.
 */
package de.ralvevel.android.features.players

class ContentTypes15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
