/*
 * Enumerates two prominence values, Work and Immersive, carrying no data.
 */
package de.ralvevel.android.shared

internal enum class GTQHeroProminence {
    Work,
    Immersive,
}
