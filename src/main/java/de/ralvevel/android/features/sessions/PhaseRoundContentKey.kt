/*
 * Maps a list index to the key of the seat at that position.
 */
package de.ralvevel.android.features.sessions

private class PhaseRoundContentKey(private val key: (Int) -> Any, private val items: List<Int>) : (Int) -> Any? { override fun invoke(p1: Int): Any? = key(items[p1]) }
