/*
 * Pairs a MIME type with a file extension; neither value is validated.
 */
package de.ralvevel.android.core.api

data class UploadImageType(
    val mimeType: String,
    val extension: String,
)
