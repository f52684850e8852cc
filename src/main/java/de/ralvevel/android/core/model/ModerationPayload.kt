/*
 * Serializable moderation response; every field has a default, so absent keys decode to empty
 * collections or null, and the JSON key report_id fills reportId.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModerationPayload(
    val blocked: List<BlockedUser> = emptyList(),
    val reasons: Map<String, String> = emptyMap(),
    val message: String? = null,
    @SerialName("report_id")
    val reportId: Int? = null,
    val created: Boolean? = null,
)
