/*
 * Journal status values, serialized as the lowercase strings active, playoff and finished.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PhaseJournalStatus {
    @SerialName("active")
    Active,

    @SerialName("playoff")
    Playoff,

    @SerialName("finished")
    Finished,
}
