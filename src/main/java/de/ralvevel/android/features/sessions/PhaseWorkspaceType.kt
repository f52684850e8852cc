/*
 * Turns a list index into the content type computed for the seat there.
 */
package de.ralvevel.android.features.sessions

private class PhaseWorkspaceType(private val contentType: (Int) -> Any?, private val items: List<Int>) : (Int) -> Any? { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
