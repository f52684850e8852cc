/*
 * Serializable result of a journal write, pairing the returned state with its revision string.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PhaseJournalWriteResult(
    val state: PhaseJournalState,
    val revision: String,
)
