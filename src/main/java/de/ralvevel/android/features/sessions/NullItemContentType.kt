/*
 * Content-type function that ignores its argument and always returns null.
 */
package de.ralvevel.android.features.sessions

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
