/*
 * Asks the server through the shared API client to start an email change. On success it shows the
 * server's message, or a localized fallback when that is null; on failure it shows the exception
 * text or another fallback.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi

internal suspend fun runRequestEmailChange(
    localMessage: MutableState<String?>,
    localError: MutableState<String?>,
    baseUrl: MutableState<String>,
    resources: Resources,
) {
    // Clearing both slots first keeps an old result from showing beside the new one.
    setLocalMessage(localMessage, null)
    setLocalError(localError, null)
    val emailResult = runCatching { RalveVelApi.shared.requestEmailChange(readBaseUrl(baseUrl)) }
    emailResult.onSuccess { response ->
        setLocalMessage(localMessage, response.message ?: resources.getString(R.string.security_email_link_sent))
    }
    emailResult.onFailure { throwable ->
        setLocalError(localError, throwable.localizedMessage ?: resources.getString(R.string.security_email_change_failed))
    }
}
