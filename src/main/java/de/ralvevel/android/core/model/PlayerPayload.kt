/*
 * Wraps one Player under the key player; it has no default, so decoding requires it.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerPayload(
    val player: Player,
)
