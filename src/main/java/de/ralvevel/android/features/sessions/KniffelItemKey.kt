/*
 * Turns a per-item key function into one looked up by list index.
 */
package de.ralvevel.android.features.sessions

private class KniffelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
