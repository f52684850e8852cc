package de.ralvevel.android.features.sessions

/** Content type lookup for indexed items that never assigns a content type. */
class IndexedNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Indexing happens only so an out-of-range index still throws.
        items[index]

        return null
    }
}
