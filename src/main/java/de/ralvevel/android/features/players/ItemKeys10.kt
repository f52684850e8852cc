/*
 * Maps an index to the key computed from the item there.
 */
package de.ralvevel.android.features.players

class ItemKeys10(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
