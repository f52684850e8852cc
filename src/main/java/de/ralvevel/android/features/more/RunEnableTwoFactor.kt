/*
 * Confirms two-factor setup by sending the entered code to the shared API client and records the
 * outcome in Compose state. The code is read straight from its state, while the disable path reads
 * its inputs through helpers. On success the code field and the setup payload are cleared and a
 * status refresh is started; on failure only the error slot is filled.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.SecurityStatusPayload
import de.ralvevel.android.core.model.TwoFactorSetupPayload
import de.ralvevel.android.core.service.AppSettings

import kotlinx.coroutines.CoroutineScope

internal suspend fun runEnableTwoFactor(
    localMessage: MutableState<String?>,
    localError: MutableState<String?>,
    baseUrl: MutableState<String>,
    twoFactorCode: MutableState<String>,
    resources: Resources,
    twoFactorSetup: MutableState<TwoFactorSetupPayload?>,
    coroutineScope: CoroutineScope,
    securityLoading: MutableState<Boolean>,
    appSettings: AppSettings,
    securityStatus: MutableState<SecurityStatusPayload?>,
) {
    setLocalMessage(localMessage, null)
    setLocalError(localError, null)
    val enableResult = runCatching { RalveVelApi.shared.enableTwoFactor(readBaseUrl(baseUrl), twoFactorCode.value) }
    enableResult.onSuccess { response ->
        setTwoFactorCode(twoFactorCode, "")
        // Setting the setup payload to null leaves no setup data in state once the server accepts
        // the code.
        setTwoFactorSetup(twoFactorSetup, null)
        setLocalMessage(localMessage, response.message ?: resources.getString(R.string.security_two_factor_enabled))
        refreshSecurityStatus(coroutineScope, securityLoading, appSettings, baseUrl, securityStatus, resources, localError)
    }
    enableResult.onFailure { throwable ->
        setLocalError(localError, throwable.localizedMessage ?: resources.getString(R.string.security_two_factor_enable_failed))
    }
}
