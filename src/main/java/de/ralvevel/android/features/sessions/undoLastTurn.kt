/*
 * Suspending wrapper: undoLastTurn delegates straight to the controller's undo.
 */
package de.ralvevel.android.features.sessions

internal suspend fun undoLastTurn(controller: KniffelController) { controller.undo() }
