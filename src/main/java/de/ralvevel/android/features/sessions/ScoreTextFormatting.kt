/*
 * Helpers that choose a plural quantity for score numbers and turn a phase standing into a
 * localized label.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import de.ralvevel.android.R
import de.ralvevel.android.core.scoring.PhaseStanding

/**
 * Exactly 1 or -1 gives 1; anything else, such as 0, 0.5 or null, gives 2.
 */
fun scorePluralQuantity(value: Number?): Int =
    if (value?.toDouble() == 1.0 || value?.toDouble() == -1.0) 1 else 2

fun PhaseStanding.displayLabel(resources: Resources): String =
    if (progress > 10) {
        resources.getString(R.string.score_all_phases_complete)
    } else {
        resources.getString(R.string.score_phase, progress)
    }
