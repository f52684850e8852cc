@file:JvmName("PhaseStandingKt")

package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.CategoryScoreSheet
import de.ralvevel.android.core.model.ScoreSheetPlayer

/**
 * Prüft, ob das Blatt ein Phase-10-Profil verwendet.
 */
fun CategoryScoreSheet.isPhaseSheet(): Boolean = profile in setOf("phase_10", "phase_10_phase_result")

/** Berechnet den vorläufigen Stand eines Spielers aus den Eingaben; ungültige Eingaben werden ignoriert. */
fun CategoryScoreSheet.phaseDraft(
    playerId: Int,
    inputs: Map<String, String>,
): PhaseStanding? {
    if (!isPhaseSheet()) return null
    val player = players.firstOrNull { it.playerId == playerId }
    val values = (player?.values ?: emptyMap()).toMutableMap()
    // Input keys are prefixed with the player id; blank or non-numeric inputs keep the stored
    // value.
    listOf("current_phase", "phase_completed", "rest_card_points", "bonus_adjustment").forEach { key ->
        inputs["$playerId:$key"]?.trim()?.toIntOrNull()?.let { values[key] = it }
    }
    // Saved scores stay as the fallback for keys without a value.
    return PhaseStanding.from(ScoreSheetPlayer(playerId, player?.scores ?: emptyMap(), values))
}
