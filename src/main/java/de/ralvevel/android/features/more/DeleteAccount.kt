/*
 * Deletes the given user's account through the shared API and shows progress in Compose state
 * holders. A busy flag blocks a second run. Once the call returns, the credential fields are
 * cleared. Then either the logout callback runs or an incomplete-cleanup flag is set.
 */
package de.ralvevel.android.features.more

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.RalveVelUser
import java.util.concurrent.CancellationException

internal suspend fun deleteAccount(
    user: RalveVelUser?,
    onLogout: () -> Unit,
    resources: Resources,
    deletingAccount: MutableState<Boolean>,
    accountDeleted: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    localMessage: MutableState<String?>,
    localError: MutableState<String?>,
    deletePassword: MutableState<String>,
    deleteConfirmation: MutableState<String>,
    deleteTwoFactorCode: MutableState<String>,
    appContext: Context,
    cleanupIncomplete: MutableState<Boolean>,
) {
    // Returns at once while a deletion is running or after one has finished, so repeated taps
    // start no second request.
    if (deletingAccount.value || accountDeleted.value) return
    // A null user or a null id ends the call before any state is touched.
    val accountId = user?.id ?: return
    // The base URL is read once, so the API call and the cleanup target the same server even if
    // the state changes meanwhile.
    val currentBaseUrl = baseUrl.value
    deletingAccount.setLocalFlag(true)
    localMessage.setNullableLocalText(null)
    localError.setNullableLocalText(null)
    try {
        val deleted = RalveVelApi.shared.deleteAccountAndCleanup(
            baseUrl = currentBaseUrl,
            accountId = accountId,
            password = deletePassword.value,
            confirmation = deleteConfirmation.value,
            twoFactorCode = deleteTwoFactorCode.value,
            cleanup = accountCleanup(appContext, currentBaseUrl, accountId),
        )
        accountDeleted.setLocalFlag(true)
        deletePassword.setLocalText("")
        deleteTwoFactorCode.setLocalText("")
        deleteConfirmation.setLocalText("")
        // A false result still marks the account as deleted above, but it skips logout and sets
        // the incomplete-cleanup flag instead.
        if (deleted) {
            onLogout()
        } else {
            cleanupIncomplete.setLocalFlag(true)
        }
    } catch (throwable: Exception) {
        // Cancellation is rethrown so the caller's scope still cancels; only other failures become
        // an error message.
        if (throwable is CancellationException) throw throwable
        localError.setNullableLocalText(
            throwable.localizedMessage ?: resources.getString(R.string.account_delete_failed)
        )
    } finally {
        // Runs after success, failure and cancellation alike, so the busy flag is always cleared.
        deletingAccount.setLocalFlag(false)
    }
}
