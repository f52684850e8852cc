/*
 * Sends the current, new and confirmation passwords to the server at baseUrl and reports the
 * outcome. On success the three fields are emptied and the server's message, or a default string,
 * is shown; on failure the exception's localized message, or a default, becomes the error.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi

internal suspend fun submitPasswordChange(
    localMessage: MutableState<String?>,
    localError: MutableState<String?>,
    baseUrl: MutableState<String>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    resources: Resources,
) {
    // Both states are cleared first so only this attempt's outcome stays visible.
    localMessage.value = null
    localError.value = null
    runCatching {
        RalveVelApi.shared.changePassword(
            baseUrl = baseUrl.value,
            currentPassword = currentPassword.value,
            newPassword = newPassword.value,
            confirmPassword = confirmPassword.value,
        )
    }.onSuccess { response ->
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        localMessage.value = response.message ?: resources.getString(R.string.security_password_changed)
    }.onFailure { error ->
        localError.value = error.localizedMessage ?: resources.getString(R.string.security_password_change_failed)
    }
}
