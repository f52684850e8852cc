/*
 * Orders score rounds by round number, highest first: round 5 before round 2.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.ScoreRound

class RoundNumberDescendingComparator : Comparator<ScoreRound>
{
    override fun compare(a: ScoreRound, b: ScoreRound): Int = b.roundNumber.compareTo(a.roundNumber)
}
