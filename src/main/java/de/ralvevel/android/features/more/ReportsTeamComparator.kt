package de.ralvevel.android.features.more

import de.ralvevel.android.core.model.Team

// Orders teams by total points, highest first.
internal class ReportsTeamComparator : Comparator<Team> {
    /**
     * Arguments are swapped to sort descending; equal totals return 0.
     */
    override fun compare(left: Team, right: Team): Int = compareValues(right.totalPoints, left.totalPoints)
}
