/*
 * Serializable two-factor state; missing JSON fields decode as disabled, with a null enabled_at
 * timestamp.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorStatus(val enabled: Boolean = false, @SerialName("enabled_at") val enabledAt: String? = null)
