/*
 * Declares a suspending load and a single write that takes a whole request.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.api.KniffelRequest
import de.ralvevel.android.core.model.SessionDetailPayload

interface KniffelGateway {
    suspend fun load(): SessionDetailPayload
    suspend fun write(request: KniffelRequest): SessionDetailPayload
}
