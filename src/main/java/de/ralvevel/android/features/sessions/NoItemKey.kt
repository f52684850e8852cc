package de.ralvevel.android.features.sessions

/** Item lookup that always yields null. */
object NoItemKey : (Any?) -> Any? {

    /**
     * The argument is ignored, and the Nothing? return type admits only null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
