/*
 * Wraps a RalveVelUser under a required "user" key for kotlinx serialization.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserPayload(val user: RalveVelUser)
