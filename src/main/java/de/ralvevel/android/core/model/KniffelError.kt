/*
 * Serializable error payload; the JSON key current_revision maps to currentRevision, and path may
 * be null.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KniffelError(
    val code: String, val path: String?,
    @SerialName("current_revision") val currentRevision: String?,
    val retryable: Boolean
)
