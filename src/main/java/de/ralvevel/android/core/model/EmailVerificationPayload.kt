/*
 * Serializable optional message and email, both decoding as null when missing from input.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerificationPayload(
    val message: String? = null,
    val email: String? = null
)
