package de.ralvevel.android.features.more

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun clearAccountDrafts(appContext: Context, deletedBaseUrl: String, deletedUserId: Int) {
    // File cleanup runs off the main thread.
    withContext(Dispatchers.IO) {
        // Suspends until deletion finishes, so callers resume only after the drafts are gone.
        deleteAccountDraftFiles(appContext = appContext, deletedBaseUrl = deletedBaseUrl, deletedUserId = deletedUserId)
    }
}

/**
 * The local half of account deletion: the drafts of this server and user go. deleteAccountAndCleanup
 * runs it under the start drafts' lock, so no start writes a draft meanwhile.
 */
internal fun accountCleanup(appContext: Context, baseUrl: String, userId: Int): suspend () -> Unit = {
    clearAccountDrafts(appContext, baseUrl, userId)
}
