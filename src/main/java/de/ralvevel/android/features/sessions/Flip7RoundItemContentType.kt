/*
 * Gives the content type of the item at an index; out-of-range indexes throw.
 */
package de.ralvevel.android.features.sessions

class Flip7RoundItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
