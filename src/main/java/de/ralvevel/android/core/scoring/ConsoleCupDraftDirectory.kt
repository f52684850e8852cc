/*
 * Names the subdirectory that holds stored console-cup drafts.
 */
package de.ralvevel.android.core.scoring

const val ConsoleCupDraftDirectory = "console-cup-drafts"
