package de.ralvevel.android.features.sessions

/** Resolves the content type for the item at a given index. */
class ItemContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The lookup is by position, so an out-of-range index throws before contentType runs.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(
            items[index],
        )
}
