/*
 * Serializable request body for a journal write, carrying the id, an action string and the
 * expected revision, which is serialized under the key expected_revision.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The round field defaults to null, so a request can be built, or decoded, without a round entry.
 */
@Serializable
data class PhaseJournalWriteRequest(
    val id: Int,
    val action: String,
    @SerialName("expected_revision")
    val expectedRevision: String,
    val round: PhaseRoundEntry? = null,
)
