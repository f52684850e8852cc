/*
 * Lists the reasons a Flip 7 check can report; each one becomes a Flip7Issue code.
 */
package de.ralvevel.android.core.scoring

/** Machine-readable Flip 7 validation reasons. */
enum class Flip7Error {
    Participants,
    RoundEnd,
    Outcome,
    Numbers,
    EmptyNumbers,
    Modifiers,
    Flip7End,
    DeckMultiplicity,
    InvalidBust,
}
