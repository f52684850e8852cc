/*
 * Holds a serializable phase journal snapshot: players keyed by integer id, round count, optional
 * round and game winners, tied player ids and a status, with snake_case keys for multiword fields.
 */
package de.ralvevel.android.core.model

import de.ralvevel.android.core.scoring.PhaseStandardContract
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhaseJournalState(
    val ruleset: String,
    @SerialName("round_count")
    val roundCount: Int,
    val players: Map<Int, PhaseJournalPlayer>,
    @SerialName("round_winner_id")
    val roundWinnerId: Int? = null,
    @SerialName("winner_id")
    val winnerId: Int? = null,
    @SerialName("tie_player_ids")
    val tiePlayerIds: List<Int>,
    val status: PhaseJournalStatus,
) {
    init {
        // require throws IllegalArgumentException, so any other ruleset fails construction and
        // therefore decoding too.
        require(ruleset == PhaseStandardContract.RULESET) { "Unsupported phase ruleset" }
    }
}
