package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A report about another user: the content it concerns, a reason key from ModerationPayload.reasons
 * and free-text details.
 */
@Serializable
data class ModerationReportRequest(
    @SerialName("target_user_id") val targetUserId: Int,
    @SerialName("content_type") val contentType: String,
    val reason: String,
    val details: String = "",
)
