/*
 * Turns one round's form draft (the chosen out player, penalty text per player and
 * phase-completion flags) into a validated PhaseRoundEntry for the given active players. It throws
 * IllegalArgumentException with a German user-facing message at the first invalid field.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.PhaseRoundEntry
import de.ralvevel.android.core.model.PhaseRoundPlayerInput
import kotlinx.serialization.Serializable

@Serializable
data class PhaseRoundDraft(
    val outPlayerId: Int? = null,
    val points: Map<Int, String> = emptyMap(),
    val completed: Map<Int, Boolean> = emptyMap(),
) {
    fun entry(activeIds: List<Int>): PhaseRoundEntry {
        val winner = outPlayerId
            ?: throw IllegalArgumentException("W\u00e4hle aus, wer alle Karten abgelegt hat.")
        require(winner in activeIds) { "Der Rundensieger geh\u00f6rt nicht zu dieser Runde." }
        // Penalty text is trimmed and must parse to a non-negative multiple of 5, so " 15 " gives
        // 15, while "7" or a blank field throws.
        val players = activeIds.associateWith { id ->
            val penalty = points[id]?.trim()?.toIntOrNull()?.takeIf { it >= 0 && it % 5 == 0 }
                ?: throw IllegalArgumentException("Trage f\u00fcr jeden Mitspieler Strafpunkte in F\u00fcnferschritten ein.")
            val didComplete = completed[id] == true
            require(if (id == winner) penalty == 0 && didComplete else penalty > 0) {
                "Wer ausgeht, hat seine Phase geschafft und 0 Strafpunkte. Alle anderen haben mindestens 5."
            }
            PhaseRoundPlayerInput(didComplete, penalty)
        }
        return PhaseRoundEntry(winner, players)
    }
}
