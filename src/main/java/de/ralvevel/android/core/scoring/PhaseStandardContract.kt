/*
 * Replays a phase game from its round journal: players start at phase 1 with 0 penalty, and each
 * round is validated and folded in order. The result records the round count, standings, last out
 * player, winner and any playoff set. handPenalty separately sums the card penalties for one hand.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.PhaseJournalPlayer
import de.ralvevel.android.core.model.PhaseJournalState
import de.ralvevel.android.core.model.PhaseJournalStatus
import de.ralvevel.android.core.model.PhaseRoundEntry

object PhaseStandardContract {
    const val RULESET = "phase_standard_rounds_v1"
    const val VERSION = 1

    /**
     * Each card is a string, so ["skip","3","11"] gives 15+5+10 = 30; more than ten cards or any
     * other string throws.
     */
    fun handPenalty(cards: List<String>): Int {
        require(cards.size <= 10)
        return cards.sumOf { card ->
            when (card) {
                "skip" -> 15
                "wild" -> 25
                in (1..9).map(Int::toString) -> 5
                "10", "11", "12" -> 10
                else -> throw IllegalArgumentException("Invalid card")
            }
        }
    }

    fun replay(ids: List<Int>, rounds: List<PhaseRoundEntry>): PhaseJournalState {
        require(ids.size in 2..6 && ids.distinct().size == ids.size && ids.all { it > 0 })
        val players = ids.associateWith { PhaseJournalPlayer(1, 0L) }.toMutableMap()
        var eligible = emptyList<Int>()
        var lastOut: Int? = null
        var winner: Int? = null
        rounds.forEach { round ->
            require(winner == null)
            // Outside a playoff every player takes part; during a playoff only the tied players
            // do, and the round must list exactly them.
            val activeIds = if (eligible.isEmpty()) ids else eligible
            require(round.players.keys == activeIds.toSet() && round.outPlayerId in activeIds)
            val cleared = mutableListOf<Int>()
            activeIds.forEach { id ->
                val input = round.players.getValue(id)
                require(input.penaltyPoints >= 0 && input.penaltyPoints % 5 == 0)
                require(if (id == round.outPlayerId) {
                    input.phaseCompleted && input.penaltyPoints == 0
                } else input.penaltyPoints > 0)
                val old = players.getValue(id)
                // Clearing is checked against the phase before this round, so a player counts only
                // in the round that completes phase 10; nextPhase then caps at 11.
                if (input.phaseCompleted && old.nextPhase == 10) {
                    cleared.add(id)
                }
                val nextPhase = if (input.phaseCompleted) minOf(11, old.nextPhase + 1) else old.nextPhase
                players[id] = PhaseJournalPlayer(
                    nextPhase,
                    Math.addExact(old.penaltyTotal, input.penaltyPoints.toLong()),
                )
            }
            lastOut = round.outPlayerId
            // A playoff round ends the game at once: whoever goes out wins, whatever the totals.
            if (eligible.isNotEmpty()) {
                winner = round.outPlayerId
                eligible = emptyList()
            } else if (cleared.isNotEmpty()) {
                // Lowest penalty total among those who cleared phase 10 wins; ties go to a playoff on phase 10.
                val lowest = cleared.minOf { players.getValue(it).penaltyTotal }
                val tied = cleared.filter { players.getValue(it).penaltyTotal == lowest }.sorted()
                if (tied.size == 1) {
                    winner = tied.first()
                } else {
                    // For example, if two players clear phase 10 with totals of 40 and 40, both
                    // are reset to phase 10 and play only against each other next round.
                    tied.forEach { id -> players[id] = players.getValue(id).copy(nextPhase = 10) }
                    eligible = tied
                }
            }
        }
        val status = when {
            winner != null -> PhaseJournalStatus.Finished
            eligible.isNotEmpty() -> PhaseJournalStatus.Playoff
            else -> PhaseJournalStatus.Active
        }
        return PhaseJournalState(RULESET, rounds.size, players, lastOut, winner, eligible, status)
    }
}
