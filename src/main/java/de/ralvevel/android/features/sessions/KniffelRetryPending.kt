/*
 * Suspend action that ignores its coroutine scope and awaits the controller's retryPending call.
 */
package de.ralvevel.android.features.sessions

import kotlinx.coroutines.CoroutineScope

internal class KniffelRetryPending(private val model: KniffelController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.retryPending()
    }
}
