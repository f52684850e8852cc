/*
 * Holds one compile-time string constant, which Kotlin inlines at each use site.
 */
package de.ralvevel.android.core.model

const val ConsoleCupProfile = "console_race_cup_v1"
