package de.ralvevel.android.features.players

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.Player
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

private class UploadAvatarAction(
    private val context: Context?,
    private val player: Player,
    private val uri: Uri,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val players: MutableState<PlayersPayload?>,
    private val message: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * The receiver scope s is unused; the upload suspends within the calling coroutine.
     */
    override suspend fun invoke(s: CoroutineScope) {
        // The context!! below throws NullPointerException if context is null when the upload runs.
        applyPlayers(isLoading, error, appSettings, resources, players, message) { t ->
            RalveVelApi.shared.uploadPlayerAvatar(context!!, t, player.id, uri)
        }
    }
}
