/*
 * Adapts a per-item content-type selector to an index-based lookup over a list.
 */
package de.ralvevel.android.features.games

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
