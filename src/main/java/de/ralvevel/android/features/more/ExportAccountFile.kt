/*
 * Fetches the account export from the server at baseUrl, serializes it, stores the text in
 * pendingAccountExport and launches the document picker with a generated file name. On failure it
 * shows an error and clears exportingAccount; on success that flag is left unchanged.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.service.accountExportFileName
import de.ralvevel.android.core.service.serializeAccountExport

internal suspend fun exportAccountFile(
    localMessage: MutableState<String?>,
    localError: MutableState<String?>,
    baseUrl: MutableState<String>,
    exportDocument: ManagedActivityResultLauncher<String, Uri?>,
    pendingAccountExport: MutableState<String?>,
    resources: Resources,
    exportingAccount: MutableState<Boolean>,
) {
    localMessage.value = null
    localError.value = null
    runCatching {
        serializeAccountExport(RalveVelApi.shared.accountExport(baseUrl.value).export)
    }.onSuccess { content ->
        // Keep the serialized export until the user has picked a target document.
        pendingAccountExport.value = content
        // The launcher's input is the suggested file name; the chosen Uri arrives in the
        // launcher's registered result callback.
        exportDocument.launch(accountExportFileName())
    }.onFailure { error ->
        localError.value = error.localizedMessage ?: resources.getString(R.string.profile_export_load_failed)
        exportingAccount.value = false
    }
}
