/*
 * Turns a player's Phase 10 entries into a sortable standing. Each field is read from values first
 * and from scores second. Phase and completion add up to progress, and the bonus minus rest points
 * gives the adjustment. A null player gets progress 1 and adjustment 0.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.ScoreSheetPlayer

/**
 * Stand eines Spielers bei Phase 10: verglichen wird zuerst der Fortschritt,
 * danach die Anpassung (Bonus abzüglich Restkartenpunkte).
 */
data class PhaseStanding(
    val progress: Int,
    val adjustment: Long,
) : Comparable<PhaseStanding> {
    /**
     * Higher adjustment wins a tie in progress.
     */
    override fun compareTo(other: PhaseStanding): Int = compareValuesBy(this, other, PhaseStanding::progress, PhaseStanding::adjustment)

    /**
     * Progress is 11 only when phase 10 is completed.
     */
    val label: String
        get() = if (progress > 10) "Alle Phasen geschafft" else "Phase $progress"

    companion object {
        fun from(player: ScoreSheetPlayer?): PhaseStanding {
            // Out-of-range phases such as 0 or 14 are clamped to 1 or 10.
            val phase = (player?.values?.get("current_phase") ?: player?.scores?.get("current_phase") ?: 1).coerceIn(1, 10)
            // Any positive value counts as one; phase 3 completed gives progress 4.
            val completed = if ((player?.values?.get("phase_completed") ?: player?.scores?.get("phase_completed") ?: 0) > 0) 1 else 0
            // Eingaben zählen Restkarten positiv, gespeicherte Punkte negativ.
            val restLoss =
                player?.values?.get("rest_card_points")?.toLong()?.coerceAtLeast(0)
                    ?: -(player?.scores?.get("rest_card_points")?.toLong()?.coerceAtMost(0) ?: 0L)
            val bonus = player?.values?.get("bonus_adjustment") ?: player?.scores?.get("bonus_adjustment") ?: 0
            // Bonus 20 with rest input 15, or stored rest score -15, gives adjustment 5.
            return PhaseStanding(progress = phase + completed, adjustment = bonus - restLoss)
        }
    }
}
