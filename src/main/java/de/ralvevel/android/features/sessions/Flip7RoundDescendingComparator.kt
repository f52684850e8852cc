/*
 * Sorts score rounds by round number from highest to lowest, because b and a are swapped in
 * compareValues.
 */
package de.ralvevel.android.features.sessions

import de.ralvevel.android.core.model.ScoreRound

private class Flip7RoundDescendingComparator : Comparator<ScoreRound> {
    override fun compare(a: ScoreRound, b: ScoreRound): Int = compareValues(b.roundNumber, a.roundNumber)
}
