package de.ralvevel.android.features.sessions

/** Maps a list index to the key of the item at that index. */
@Suppress("FunctionName")
private class KeyOfItemAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? { override fun invoke(index: Int): Any = key(items[index]) }
