/*
 * Handles an image URI picked for a player's picture. Each call launches a coroutine in the given
 * scope, which builds an UploadAvatarAction from the context, the player, that URI and the shared
 * Compose states. It then runs that action with the job's own scope.
 */
package de.ralvevel.android.features.players

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UploadPlayerPictureHandler(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val player: Player,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val playersState: MutableState<PlayersPayload?>,
    private val messageState: MutableState<String?>
) : (Uri) -> Unit {
    /**
     * The URI arrives per call rather than in the constructor, so one handler serves repeated
     * picks, each in its own job. invoke never waits for the upload.
     */
    override fun invoke(uri: Uri) {
        coroutineScope.launch {
            UploadAvatarAction(
                context = context,
                player = player,
                uri = uri,
                isLoading = isLoadingState,
                error = errorState,
                appSettings = appSettings,
                resources = resources,
                players = playersState,
                message = messageState
            ).invoke(this)
        }
    }
}
