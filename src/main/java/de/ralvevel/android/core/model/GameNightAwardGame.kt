package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A game played during an awarded night; the name variants decode as null when absent.
 */
@Serializable
data class GameNightAwardGame(
    val id: Int,
    val name: String,
    @SerialName("custom_name") val customName: String? = null,
    @SerialName("generic_name") val genericName: String? = null,
    @SerialName("display_name") val displayName: String? = null,
)
