/*
 * Turns a list index into a non-null item key from items[index].
 */
package de.ralvevel.android.features.sessions

class MomentListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
