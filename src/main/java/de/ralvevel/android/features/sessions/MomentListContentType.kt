/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package de.ralvevel.android.features.sessions

class MomentListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
