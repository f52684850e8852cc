/*
 * Serializable wrapper holding the started session under a single session field.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionStartPayload(
    val session: StartedSession,
)
