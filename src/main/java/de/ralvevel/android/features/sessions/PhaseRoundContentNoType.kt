/*
 * Gives null as the content type for every index, whatever the list.
 */
package de.ralvevel.android.features.sessions

private object PhaseRoundContentNoType : (Int) -> Any? { override fun invoke(p1: Int): Any? = null }
