package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

/**
 * Standard Kniffel categories for the Scorecard.
 *
 * Six upper-section pip-value rows (Ones … Sixes), then the lower-section
 * rows (3-Kind, 4-Kind, Full House, Small/Large Straight, Kniffel, Chance).
 * The `.name` (lowercase) is the JSON wire value.
 */
@Serializable
enum class KniffelCategory {
    /**
     * Names are serialized as written, so renaming a constant breaks existing JSON.
     */
    ones, twos, threes, fours, fives, sixes,
    /**
     * Declaration order sets each ordinal and the order of entries.
     */
    three_kind, four_kind, full_house, small_straight, large_straight, kniffel, chance,
}
