/*
 * Identifies one start draft by server, user and slot, and its JSON form feeds the store's file
 * hash.
 */
package de.ralvevel.android.core.starts

import de.ralvevel.android.core.scoring.PhaseDraftScope
import kotlinx.serialization.Serializable

@Serializable
data class StartScope(
    val baseUrl: String,
    val userId: Int,
    val slot: String
) {
    init {
        // Rejects a userId of zero or below, and a blank slot.
        require(userId > 0 && slot.isNotBlank())
    }

    companion object {
        fun create(baseUrl: String, userId: Int, slot: String) = StartScope(
            PhaseDraftScope.create(baseUrl, userId, 1).baseUrl,
            userId,
            slot
        )
    }
}
