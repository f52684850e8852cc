/*
 * Describes a blocked user for kotlinx serialization, mapping the snake_case keys profile_image
 * and blocked_at onto camelCase fields.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If profile_image or blocked_at is missing from the input, that field decodes as null.
 */
@Serializable
data class BlockedUser(
    val id: Int,
    val name: String,
    @SerialName("profile_image") val profileImage: String? = null,
    @SerialName("blocked_at") val blockedAt: String? = null,
)
