/*
 * Wraps a list of play sessions for serialization; an absent sessions key decodes as an empty
 * list.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionsPayload(
    val sessions: List<PlaySession> = emptyList()
)
