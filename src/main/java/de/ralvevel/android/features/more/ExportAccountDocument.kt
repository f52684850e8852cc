/*
 * Writes an account export on the IO dispatcher and turns the outcome into a success or error
 * message. In both cases it then clears the pending export and the exporting flag.
 */
package de.ralvevel.android.features.more

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportAccountDocument(
    context: Context,
    uri: Uri,
    resources: Resources,
    content: String,
    localMessage: MutableState<String?>,
    localError: MutableState<String?>,
    pendingAccountExport: MutableState<String?>,
    exportingAccount: MutableState<Boolean>,
) {
    // runCatching also catches cancellation, so a cancelled write is reported as an error and the
    // flags below are still reset.
    runCatching {
        withContext(Dispatchers.IO) {
            writeAccountExportFile(context, uri, resources, content)
        }
    }
        .onSuccess { localMessage.setNullableLocalText(resources.getString(R.string.profile_export_saved)) }
        .onFailure {
            localError.setNullableLocalText(
                it.localizedMessage ?: resources.getString(R.string.profile_export_save_failed)
            )
        }
    pendingAccountExport.setNullableLocalText(null)
    exportingAccount.setLocalFlag(false)
}
