/*
 * Suspend action that ignores its coroutine scope and awaits the controller's useCurrentPerson
 * call.
 */
package de.ralvevel.android.features.sessions

import kotlinx.coroutines.CoroutineScope

internal class KniffelUseCurrentPerson(private val model: KniffelController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.useCurrentPerson()
    }
}
