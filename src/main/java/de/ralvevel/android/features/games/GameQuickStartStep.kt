/*
 * Three steps of the game quick-start flow, as bare constants with no data.
 */
package de.ralvevel.android.features.games

enum class GameQuickStartStep { Choose, NewNight, ExistingNight }
