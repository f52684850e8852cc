/*
 * Describes one multipart image upload: target path, extra form fields, file part name and file
 * name stem.
 */
package de.ralvevel.android.core.api

data class MediaUploadContract(
    val path: String,
    val fields: Map<String, String>,
    val fileField: String,
    val fileNameStem: String,
)
