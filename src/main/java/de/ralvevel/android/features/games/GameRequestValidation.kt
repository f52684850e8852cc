/*
 * Allows a game request only when nothing is loading and the trimmed name has 2 to 160 code
 * points, with at least two of them letters or digits.
 */
package de.ralvevel.android.features.games

private val gameRequestNameCharacters = Regex("[\\p{L}\\p{N}]")

fun gameRequestReady(name: String, isLoading: Boolean): Boolean {
    val normalisedName = name.trim()
    return !isLoading &&
        normalisedName.codePointCount(0, normalisedName.length) in 2..160 &&
        gameRequestNameCharacters.findAll(normalisedName).take(2).count() == 2
}
