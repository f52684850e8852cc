package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in account. Only id is required; the profile fields are the ones updateMe and
 * register send.
 */
@Serializable
data class RalveVelUser(
    val id: Int,
    val email: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val nickname: String? = null,
    val birthdate: String? = null,
    @SerialName("playful_reference_names") val playfulReferenceNames: Boolean = false,
    @SerialName("profile_image") val profileImage: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
)
