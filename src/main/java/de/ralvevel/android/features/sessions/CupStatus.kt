/*
 * Declares six status constants, ordered as listed here.
 */
package de.ralvevel.android.features.sessions

enum class CupStatus { Ready, Saved, Invalid, Review, Storage, Offline }
