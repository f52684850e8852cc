/*
 * Turns an item-based key function into an index-based one via items[index].
 */
package de.ralvevel.android.features.players

internal class GroupCreateItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
