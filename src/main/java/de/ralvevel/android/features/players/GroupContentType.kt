package de.ralvevel.android.features.players

/** Group items share a single, unspecified content type. */
private object GroupContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
