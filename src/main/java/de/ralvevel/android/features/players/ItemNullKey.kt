/*
 * A key function that ignores its item and always returns null.
 */
package de.ralvevel.android.features.players

val nullKey = { _: Any? -> null }
