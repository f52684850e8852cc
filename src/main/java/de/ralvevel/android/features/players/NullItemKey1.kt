/*
 * Key function that ignores its argument and always returns null.
 */
package de.ralvevel.android.features.players

object NullItemKey1 : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
