/*
 * Gives the key of the item at an index, throwing when out of range.
 */
package de.ralvevel.android.features.sessions

class Flip7RoundItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {

    override operator fun invoke(index: Int): Any = key(items[index])
}
