package de.ralvevel.android.core.scoring

/**
 * One validation reason, with the player and card number involved where applicable.
 */
data class Flip7Issue(
    val code: Flip7Error,
    val playerId: Int? = null,
    val number: Int? = null,
)
