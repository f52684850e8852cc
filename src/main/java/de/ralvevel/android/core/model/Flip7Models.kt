package de.ralvevel.android.core.model

/**
 * Players without a turn order sort last; equal orders fall back to id.
 */
val SessionDetailPayload.flip7Participants: List<SessionPlayer>
    get() = players.sortedWith(compareBy<SessionPlayer> { it.turnOrder ?: Int.MAX_VALUE }.thenBy { it.id })

/**
 * Maps each round id to the players' totals as they stood after that round,
 * working backwards from the current standings through the rounds, newest first.
 */
fun flip7TotalsAfterRounds(rounds: List<ScoreRound>, standings: List<Flip7Standing>): Map<Int, Map<Int, Long>> {
    val runningTotals = standings
        .associateBy({ it.playerId }, { it.total })
        .toMutableMap()
    return rounds.sortedByDescending { it.roundNumber }.associate { round ->
        val afterRound = runningTotals.toMap()
        // Players absent from standings start from 0; overflow throws.
        round.flip7?.players.orEmpty().forEach { result ->
            runningTotals[result.playerId] = Math.subtractExact(runningTotals[result.playerId] ?: 0L, result.points.toLong())
        }
        round.id to afterRound
    }
}
