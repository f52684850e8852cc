@file:JvmName("StartDraftStoreKt")

package de.ralvevel.android.core.starts

/**
 * Directory name only; StartDraftStore receives its directory as a resolved File.
 */
const val StartDraftDirectory = "start-drafts"
