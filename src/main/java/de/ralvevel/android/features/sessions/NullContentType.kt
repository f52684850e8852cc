package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.GameNight

/** Content-type function that returns null for every item. */
internal object NullContentType : (GameNight) -> Any? {
    /**
     * Every item reports the same null content type.
     */
    override fun invoke(item: GameNight): Any? = null
}
