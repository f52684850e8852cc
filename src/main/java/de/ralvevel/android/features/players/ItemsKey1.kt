/*
 * Maps an index to the non-null key given for the item there.
 */
package de.ralvevel.android.features.players

class ItemsKey1(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
