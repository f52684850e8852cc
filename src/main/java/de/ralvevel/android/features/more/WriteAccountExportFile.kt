/*
 * Opens the URI in truncating write mode and throws an IOException when the resolver returns no
 * stream. The stream is closed after writing, even if the write fails.
 */
package de.ralvevel.android.features.more

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import de.ralvevel.android.R
import de.ralvevel.android.core.service.writeAccountExport
import java.io.IOException

internal fun writeAccountExportFile(
    context: Context,
    uri: Uri,
    resources: Resources,
    content: String,
) {
    val stream = context.contentResolver.openOutputStream(uri, "wt")
        ?: throw IOException(resources.getString(R.string.profile_export_open_failed))
    stream.use { output -> writeAccountExport(output, content) }
}
