/*
 * Starts unblocking one blocked user: invoking it launches a coroutine in the given scope that
 * passes that user to unblockTarget, together with the shared loading, error, moderation and
 * message states.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.BlockedUser
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnblockLaunchAction(
    private val scope: CoroutineScope,
    private val blocked: BlockedUser,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val moderation: MutableState<ModerationPayload?>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns as soon as the coroutine is launched. The work runs in the given scope,
        // so cancelling that scope can stop it.
        scope.launch { unblockTarget(isLoading, error, appSettings, resources, moderation, message, blocked) }
    }
}
