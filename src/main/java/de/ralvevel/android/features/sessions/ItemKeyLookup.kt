package de.ralvevel.android.features.sessions

/** Resolves the key for the item at a given index. */
class ItemKeyLookup(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Only the item is passed, not its index, and the index must be within items.
     */
    override fun invoke(index: Int): Any? =
        key.invoke(
            items[index],
        )
}
