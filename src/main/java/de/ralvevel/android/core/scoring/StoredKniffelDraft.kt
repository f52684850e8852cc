/*
 * Keeps a serializable Kniffel scoring draft together with the session snapshot, participant ids
 * and revision it was built against, plus an optional pending request and undo turn. Construction
 * rejects any ruleset or version that differs from the current constants.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.api.KniffelRequest
import de.ralvevel.android.core.model.KniffelProfile
import de.ralvevel.android.core.model.KniffelTurn
import de.ralvevel.android.core.model.KniffelVersion
import de.ralvevel.android.core.model.SessionDetailPayload
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * When a field is absent, requestId gets a fresh random UUID, so a newly made draft gets a new id.
 */
@Serializable
data class StoredKniffelDraft(
    val scope: PhaseDraftScope,
    val draft: KniffelInput,
    val revision: String,
    val participants: List<Long>,
    val requestId: String = UUID.randomUUID().toString(),
    val pending: KniffelRequest? = null,
    val blocked: Boolean = false,
    val pendingUndoTurn: KniffelTurn? = null,
    val snapshot: SessionDetailPayload,
    val ruleset: String = KniffelProfile,
    val version: String = KniffelVersion,
) {
    /**
     * This runs on every construction, including deserialization, so a stored draft with another
     * version or ruleset throws IllegalArgumentException.
     */
    init {
        // Only the supported storage version and ruleset are accepted.
        require(version == KniffelVersion && ruleset == KniffelProfile)
    }
}
