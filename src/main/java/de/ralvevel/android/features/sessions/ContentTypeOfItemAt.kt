/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package de.ralvevel.android.features.sessions

@Suppress("FunctionName")
private class ContentTypeOfItemAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
