package de.ralvevel.android.features.sessions

// Default item key: always null, so the lazy list falls back to the index.
object SessionListNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type fits any slot typed (Any?) -> Any?.
     */
    override fun invoke(item: Any?): Nothing? = null
}
