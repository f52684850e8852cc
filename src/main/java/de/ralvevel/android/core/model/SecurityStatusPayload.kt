/*
 * Bundles two-factor and passkey status; absent fields decode to default instances.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire key two_factor feeds twoFactor.
 */
@Serializable
data class SecurityStatusPayload(
    @SerialName("two_factor") val twoFactor: TwoFactorStatus = TwoFactorStatus(),
    val passkeys: PasskeyStatus = PasskeyStatus(),
)
