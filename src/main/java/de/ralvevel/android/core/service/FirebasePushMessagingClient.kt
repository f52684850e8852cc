/*
 * Implements PushMessagingClient by wrapping Firebase Messaging's Task callbacks in suspend
 * functions, so token and deleteToken each suspend until their task succeeds, fails or is
 * cancelled.
 */
package de.ralvevel.android.core.service

import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FirebasePushMessagingClient(
    private val messaging: FirebaseMessaging = FirebaseMessaging.getInstance(),
) : PushMessagingClient {

    /**
     * A failed task cancels the waiting coroutine with the task's exception as cause, and a
     * cancelled task cancels it without a cause.
     */
    override suspend fun token(): String = suspendCancellableCoroutine { continuation ->
        messaging.token
            .addOnSuccessListener { continuation.resume(it) }
            .addOnFailureListener { continuation.cancel(it) }
            .addOnCanceledListener { continuation.cancel() }
    }

    override suspend fun deleteToken(): Unit = suspendCancellableCoroutine { continuation ->
        messaging.deleteToken()
            .addOnSuccessListener { continuation.resume(Unit) }
            .addOnFailureListener { continuation.cancel(it) }
            .addOnCanceledListener { continuation.cancel() }
    }

    override var autoInitEnabled: Boolean
        get() = messaging.isAutoInitEnabled
        set(value) {
            messaging.isAutoInitEnabled = value
        }
}
