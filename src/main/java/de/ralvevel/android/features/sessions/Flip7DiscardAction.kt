/*
 * Exposes the controller's discard-and-reload as a suspend action; the scope argument goes unused.
 */
package de.ralvevel.android.features.sessions

import kotlinx.coroutines.CoroutineScope

internal class Flip7DiscardAction(private val model: Flip7Controller) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        model.discardAndReload()
    }
}
