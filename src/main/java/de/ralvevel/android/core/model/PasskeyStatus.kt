/*
 * Holds passkey status; every field has a default, so absent keys decode as false, zero or null.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasskeyStatus(
    val enabled: Boolean = false,
    val count: Int = 0,
    @SerialName("server_ready") val serverReady: Boolean = false,
    val notes: String? = null
)
