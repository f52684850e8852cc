/*
 * Deletes one account's local drafts from five draft stores, each in its own subdirectory of the
 * no-backup directory. Every store is attempted even if earlier ones fail, and the failures are
 * gathered and rethrown together at the end.
 */
package de.ralvevel.android.core.service

import de.ralvevel.android.core.scoring.ConsoleCupDraftStore
import de.ralvevel.android.core.scoring.Flip7DraftStore
import de.ralvevel.android.core.scoring.KniffelDraftStore
import de.ralvevel.android.core.scoring.PhaseDraftStore
import de.ralvevel.android.core.starts.StartDraftDirectory
import de.ralvevel.android.core.starts.StartDraftStore
import java.io.File
import java.io.IOException

class AccountDraftCleanup(private val noBackupDirectory: File) {
  fun removeAccount(baseUrl: String, userId: Int) {
    var failure: IOException? = null
    listOf<() -> Unit>(
      { StartDraftStore(File(noBackupDirectory, StartDraftDirectory)).removeAccount(baseUrl, userId) },
      { PhaseDraftStore(File(noBackupDirectory, "phase-drafts")).removeAccount(baseUrl, userId) },
      { Flip7DraftStore(File(noBackupDirectory, "flip7-drafts")).removeAccount(baseUrl, userId) },
      { KniffelDraftStore(File(noBackupDirectory, "kniffel-drafts")).removeAccount(baseUrl, userId) },
      { ConsoleCupDraftStore(File(noBackupDirectory, "console-cup-drafts")).removeAccount(baseUrl, userId) },
    ).forEach { cleanup ->
      try {
        cleanup()
      } catch (error: Exception) {
        // The first failure creates one IOException, and each error, including the first, is
        // attached to it as suppressed.
        failure = (failure ?: IOException("Account draft cleanup incomplete")).apply { addSuppressed(error) }
      }
    }
    // Throws only after all five stores have run, and returns normally when none failed.
    failure?.let { throw it }
  }
}
