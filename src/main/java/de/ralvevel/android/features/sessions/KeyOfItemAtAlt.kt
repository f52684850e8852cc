/*
 * Index-to-key adapter that applies key to items[index]; an out-of-range index throws.
 */
package de.ralvevel.android.features.sessions

@Suppress("FunctionName")
private class KeyOfItemAtAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? { override fun invoke(index: Int): Any = key(items[index]) }
