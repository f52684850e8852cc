/*
 * Serializable, immutable snapshot of a phase journal session: id, activity and write flags,
 * state, rounds and revision.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sessionId and canWrite are renamed to snake_case keys; the other properties serialize under
 * their Kotlin names.
 */
@Serializable
data class PhaseJournalSnapshot(
    @SerialName("session_id") val sessionId: Int,
    val active: Boolean,
    @SerialName("can_write") val canWrite: Boolean,
    val state: PhaseJournalState,
    val rounds: List<PhaseRoundEntry>,
    val revision: String,
)
