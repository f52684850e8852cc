package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mitspieler in der Award-Auswahl.
 */
@Serializable
data class GameNightAwardPlayer(
    val id: Int,
    val name: String,
    val image: String? = null,
    @SerialName("linked_user_id")
    val linkedUserId: Int? = null,
)
