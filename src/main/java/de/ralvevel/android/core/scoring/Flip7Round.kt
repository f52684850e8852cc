/*
 * Scores Flip 7 rounds. It works out each player's point parts for a round, reports whether the
 * game has reached the 200-point target or is tied there, ranks a score among totals, and
 * validates a submitted round by rebuilding it as a draft and adding round-level checks.
 */
package de.ralvevel.android.core.scoring

const val Flip7Ruleset = "flip7_standard_rounds_v1"
val flip7PlusCards = listOf(2, 4, 6, 8, 10)

fun flip7Calculation(entry: Flip7PlayerEntry): Flip7Calculation {
    // A bust scores zero in every part, whatever cards were entered.
    if (entry.outcome == "bust") return Flip7Calculation(0, 0, 0, 0)
    val number = entry.numberCards.sum()
    val multiplied = if (entry.doubleNumbers) number * 2 else number
    // Seven number cards add a 15-point bonus; for example, cards 1 to 7 give 28, or 56 when
    // doubled, plus 15.
    return Flip7Calculation(number, multiplied, entry.plusCards.sum(), if (entry.numberCards.size == 7) 15 else 0)
}

fun flip7FinishPreview(totals: Map<Int, Long>): String {
    val max = totals.values.maxOrNull() ?: return "playing"
    if (max < 200) return "playing"
    // Two players sharing the highest total at or above 200 give "tied_at_target" rather than
    // "finished".
    return if (totals.values.count { it == max } > 1) "tied_at_target" else "finished"
}

/**
 * Only strictly higher totals push the rank down, so equal scores share a rank: totals [50, 30,
 * 30] with score 30 give rank 2.
 */
fun flip7Rank(totals: Collection<Int>, score: Int): Int = 1 + totals.count { it > score }

fun Flip7RoundEntry.validationIssues(ids: List<Int>): List<Flip7Issue> {
    val draft = Flip7Draft(roundEndReason, flip7PlayerId, players.associate { it.playerId to Flip7PlayerDraft(it.outcome, it.numberCards, it.plusCards, it.doubleNumbers, true) })
    val playerIds = players.map { it.playerId }
    // Issues are listed in order: participant set mismatch, draft issues, then one InvalidBust per
    // bust entry that still has cards or doubling set.
    return (if (playerIds.toSet() != ids.toSet()) listOf(Flip7Issue(Flip7Error.Participants)) else emptyList()) + draft.issues(playerIds) + players.filter { it.outcome == "bust" && (it.numberCards.isNotEmpty() || it.plusCards.isNotEmpty() || it.doubleNumbers) }.map { Flip7Issue(Flip7Error.InvalidBust, it.playerId) }
}
