/*
 * Removes one server-and-user account's drafts via AccountDraftCleanup, rooted in the app's
 * no-backup files directory.
 */
package de.ralvevel.android.features.more

import android.content.Context

import de.ralvevel.android.core.service.AccountDraftCleanup

internal fun deleteAccountDraftFiles(appContext: Context, deletedBaseUrl: String, deletedUserId: Int) {
    AccountDraftCleanup(appContext.noBackupFilesDir).removeAccount(deletedBaseUrl, deletedUserId)
}
