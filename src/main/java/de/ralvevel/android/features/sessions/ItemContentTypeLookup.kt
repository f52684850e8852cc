package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.GameNight

/** Content-type lookup for night items by index. */
internal class ItemContentTypeLookup(
    private val contentType: (GameNight) -> Any?,
    private val items: List<GameNight>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
