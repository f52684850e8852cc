@file:JvmName("ScoreDraftKt")

package de.ralvevel.android.core.scoring

/**
 * Übernimmt das gespeicherte Blatt und legt darüber alle aktuellen Eingaben,
 * die sich seit dem Absenden geändert haben.
 */
fun reconcileScoreDraft(
    current: Map<String, String>,
    submitted: Map<String, String>,
    saved: Map<String, String>,
): Map<String, String> =
    saved +
        current
            .filter { it.value != submitted[it.key] }
