/*
 * Serializable holder of an optional message, email and user, each decoding as null when absent.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailChangePayload(
    val message: String? = null,
    val email: String? = null,
    val user: RalveVelUser? = null
)
