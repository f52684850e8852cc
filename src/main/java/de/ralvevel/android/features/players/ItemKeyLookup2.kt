/*
 * Turns a per-item key function into a lookup by list index.
 */
package de.ralvevel.android.features.players

class ItemKeyLookup2(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
