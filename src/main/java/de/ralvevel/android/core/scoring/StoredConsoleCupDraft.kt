/*
 * Holds a serializable console cup scoring draft for one phase scope, with its revision, blocked
 * flag and session snapshot, accepting only the supported ruleset and version.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.ConsoleCupProfile
import de.ralvevel.android.core.model.SessionDetailPayload
import kotlinx.serialization.Serializable

@Serializable
data class StoredConsoleCupDraft(
    val scope: PhaseDraftScope,
    val draft: Map<Int, String> = emptyMap(),
    val correctionId: Int? = null,
    val revision: String,
    val blocked: Boolean,
    val snapshot: SessionDetailPayload,
    val ruleset: String = ConsoleCupProfile,
    val version: Int = 1
) {
    init {
        // Every construction throws IllegalArgumentException unless version is 1 and ruleset
        // equals ConsoleCupProfile.
        require(version == 1 && ruleset == ConsoleCupProfile) { "Unsupported draft version" }
    }
}
