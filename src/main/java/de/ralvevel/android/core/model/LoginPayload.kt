/*
 * Holds a decoded login response, including flags that signal a two-factor check or password
 * reset.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys absent from the JSON decode as null instead of failing.
 */
@Serializable
data class LoginPayload(
    val user: RalveVelUser? = null,
    val message: String? = null,
    @SerialName("requires_two_factor") val requiresTwoFactor: Boolean? = null,
    @SerialName("requires_password_reset") val requiresPasswordReset: Boolean? = null,
    @SerialName("reset_url") val resetUrl: String? = null
)
