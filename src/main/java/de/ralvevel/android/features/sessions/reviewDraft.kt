/*
 * Suspending wrapper that simply forwards to the controller's reviewDraft.
 */
package de.ralvevel.android.features.sessions

internal suspend fun reviewDraft(controller: KniffelController) { controller.reviewDraft() }
