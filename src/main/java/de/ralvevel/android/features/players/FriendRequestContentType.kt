package de.ralvevel.android.features.players

/** Friend request items share a single, unspecified content type. */
private object FriendRequestContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
