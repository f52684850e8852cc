package de.ralvevel.android.features.sessions

/** Resolves the key for the item at a given index from the index and the item itself. */
class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * An index outside items throws here, before key runs.
     */
    override fun invoke(index: Int): Any? =
        key.invoke(
            index,
            items[index],
        )
}
