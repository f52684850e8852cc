/*
 * Carries two-factor setup data decoded from JSON.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only enabled has a default (false); a missing secret or otpauth_uri makes decoding fail.
 */
@Serializable
data class TwoFactorSetupPayload(
    @SerialName("secret") val secret: String,
    @SerialName("otpauth_uri") val otpauthUri: String,
    @SerialName("enabled") val enabled: Boolean = false,
)
