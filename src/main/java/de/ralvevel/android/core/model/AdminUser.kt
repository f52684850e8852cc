/*
 * Describes a user record that kotlinx.serialization decodes, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id and display_name; absent keys take defaults, so createdAt and
 * lastLogin can be null and stay unparsed strings.
 */
@Serializable
data class AdminUser(
    val id: Int,
    @SerialName("display_name") val displayName: String,
    val email: String = "",
    @SerialName("is_admin") val isAdmin: Boolean = false,
    val verified: Boolean = false,
    @SerialName("force_password_reset") val forcePasswordReset: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("last_login") val lastLogin: String? = null,
)
