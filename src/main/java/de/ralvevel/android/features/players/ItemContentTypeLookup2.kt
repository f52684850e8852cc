/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package de.ralvevel.android.features.players

class ItemContentTypeLookup2(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
