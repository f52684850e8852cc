/*
 * Suspend action that reloads when the controller needs file recovery, and otherwise retries
 * storage.
 */
package de.ralvevel.android.features.sessions

import kotlinx.coroutines.CoroutineScope

internal class KniffelRecoverOrRetry(private val model: KniffelController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (model.needsFileRecovery) model.load() else model.retryStorage()
    }
}
