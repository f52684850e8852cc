/*
 * A game-night award winner; missing image and wins decode to null and zero.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GameNightAwardWinner(
    val id: Int,
    val name: String,
    val image: String? = null,
    val wins: Int = 0,
)
