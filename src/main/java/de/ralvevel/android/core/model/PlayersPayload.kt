/*
 * Wraps the decoded players list; a missing players key yields an empty list.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayersPayload(val players: List<Player> = emptyList())
