package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.GameNight

/** Key lookup for night items by index. */
internal class ItemKeyLookup(
    private val key: (GameNight) -> Any,
    private val items: List<GameNight>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
