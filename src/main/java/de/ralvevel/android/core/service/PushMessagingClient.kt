package de.ralvevel.android.core.service

/**
 * Abstraction over the push messaging SDK.
 */
interface PushMessagingClient {
    /**
     * Mutable, so callers can switch auto-initialization at runtime.
     */
    var autoInitEnabled: Boolean

    suspend fun token(): String

    suspend fun deleteToken()
}
