/*
 * Decodes one user from JSON; defaults let missing keys parse, and profile_image maps to
 * profileImage.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashboardLiveUser(
    val id: Int = 0,
    val name: String = "",
    val email: String? = null,
    @SerialName("profile_image") val profileImage: String? = null,
)
