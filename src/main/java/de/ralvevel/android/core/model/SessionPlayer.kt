package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A player row inside a session.
@Serializable
data class SessionPlayer(
    val id: Int,
    val name: String,
    val email: String? = null,
    val image: String? = null,
    @SerialName("linked_user_id") val linkedUserId: Int? = null,
    @SerialName("turn_order") val turnOrder: Int? = null,
    val total: Long = 0,
    val rank: Int? = null,
)
