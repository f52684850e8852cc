/*
 * Opens a link through the Compose UriHandler, built from the current base URL state with a fixed
 * path appended.
 */
package de.ralvevel.android.features.more

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class LinkOpener(private val uriHandler: UriHandler, private val path: String, private val baseUrl: MutableState<String>) {
    suspend fun execute() {
        // Plain concatenation, so no separator is added between the base URL and the path.
        uriHandler.openUri(baseUrl.readLinkListBaseUrl() + path)
    }
}
