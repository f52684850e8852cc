/*
 * A click handler that opens a play session's URL through the Compose UriHandler and does nothing
 * when that URL is null.
 */
package de.ralvevel.android.features.players

import androidx.compose.ui.platform.UriHandler
import de.ralvevel.android.core.model.PlaySession

internal class OpenSessionUrl(
    private val session: PlaySession,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        session.url?.let(uriHandler::openUri)
    }
}
