package de.ralvevel.android.core.service

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * A remote failure throws before local data is touched; a local failure returns false.
 */
suspend fun deleteAccountWithCleanup(deleteRemote: suspend () -> Unit, cleanLocal: suspend () -> Unit): Boolean {
  deleteRemote()
  // Local cleanup must finish even if the caller is cancelled after the remote deletion.
  return withContext(NonCancellable) {
    try {
      cleanLocal()
      true
    } catch (error: Exception) {
      false
    }
  }
}
