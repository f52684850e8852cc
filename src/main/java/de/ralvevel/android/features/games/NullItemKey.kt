package de.ralvevel.android.features.games

// Default key selector for lazy list items: no explicit key.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
