/*
 * Turns a per-item content type function into one looked up by list index.
 */
package de.ralvevel.android.features.sessions

private class KniffelItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return contentType(items[p1])
    }
}
