/*
 * Seating directions, each carrying a string resource id for its display title.
 */
package de.ralvevel.android.features.games

import androidx.annotation.StringRes
import de.ralvevel.android.R

enum class SeatDirection(@param:StringRes val title: Int) {
    Clockwise(R.string.feature_clockwise),
    CounterClockwise(R.string.feature_counterclockwise)
}
