/*
 * Content-type function that ignores its argument and always returns null.
 */
package de.ralvevel.android.features.games

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
