/*
 * Turns a per-item content-type function into a row-index lookup by resolving each index against
 * items.
 */
package de.ralvevel.android.features.sessions

internal class PhaseRoundItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
