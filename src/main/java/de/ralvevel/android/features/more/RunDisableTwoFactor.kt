/*
 * Turns off two-factor sign-in through the shared API client, using the password and code held in
 * Compose state, and reports the outcome through two message slots. Both slots are cleared first,
 * so only one outcome shows. On success the typed password and code are wiped and a security
 * status refresh is started; on failure only the error slot is set.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.SecurityStatusPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope

internal suspend fun runDisableTwoFactor(
    localMessage: MutableState<String?>,
    localError: MutableState<String?>,
    baseUrl: MutableState<String>,
    twoFactorDisablePassword: MutableState<String>,
    twoFactorDisableCode: MutableState<String>,
    resources: Resources,
    coroutineScope: CoroutineScope,
    securityLoading: MutableState<Boolean>,
    appSettings: AppSettings,
    securityStatus: MutableState<SecurityStatusPayload?>,
) {
    setLocalMessage(localMessage, null)
    setLocalError(localError, null)
    // runCatching turns any exception thrown by the call or by the read helpers into a failure
    // result, so this function does not throw.
    val disableResult = runCatching {
        RalveVelApi.shared.disableTwoFactor(readBaseUrl(baseUrl), readTwoFactorDisablePassword(twoFactorDisablePassword), readTwoFactorDisableCode(twoFactorDisableCode))
    }
    disableResult.onSuccess { response ->
        setTwoFactorDisablePassword(twoFactorDisablePassword, "")
        setTwoFactorDisableCode(twoFactorDisableCode, "")
        // A null server message falls back to the localized success text.
        setLocalMessage(localMessage, response.message ?: resources.getString(R.string.security_two_factor_disabled))
        refreshSecurityStatus(coroutineScope, securityLoading, appSettings, baseUrl, securityStatus, resources, localError)
    }
    disableResult.onFailure { throwable ->
        setLocalError(localError, throwable.localizedMessage ?: resources.getString(R.string.security_two_factor_disable_failed))
    }
}
