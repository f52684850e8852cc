/*
 * Wraps single reads and writes of Compose MutableState values in named functions, and starts the
 * background reload of the account's security status. The setters and readers only assign or
 * return the state's current value. refreshSecurityStatus writes into states the caller owns: it
 * sets the loading flag, fetches the status, then stores either the result or an error message and
 * clears the loading flag again.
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
import kotlinx.coroutines.launch

// The small reads and writes of MoreScreen's local state that its action blocks call.

internal fun MutableState<Boolean>.setLocalFlag(value: Boolean) {
    this.value = value
}

internal fun MutableState<String?>.setNullableLocalText(value: String?) {
    this.value = value
}

internal fun MutableState<String>.setLocalText(value: String) {
    this.value = value
}

internal fun setLocalMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setLocalError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Returns the value at the moment of the call, not a live link, so a block that calls it when it
 * runs sees the text entered up to then.
 */
internal fun readBaseUrl(state: MutableState<String>): String = state.value

internal fun readTwoFactorDisablePassword(state: MutableState<String>): String = state.value

internal fun readTwoFactorDisableCode(state: MutableState<String>): String = state.value

internal fun setTwoFactorDisablePassword(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setTwoFactorDisableCode(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setTwoFactorCode(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setTwoFactorSetup(state: MutableState<TwoFactorSetupPayload?>, value: TwoFactorSetupPayload?) {
    state.value = value
}

internal fun MutableState<String>.readLocalSettingsBaseUrl(): String = value

internal fun MutableState<String>.writeLocalSettingsBaseUrl(value: String) {
    this.value = value
}

internal fun MutableState<Boolean>.readLocalSettingsBiometric(): Boolean = value

internal fun MutableState<Boolean>.readLocalSettingsPushEnabled(): Boolean = value

internal fun MutableState<String?>.writeLocalSettingsError(value: String?) {
    this.value = value
}

internal fun MutableState<String?>.writeLocalSettingsSavedMessage(value: String?) {
    this.value = value
}

internal fun MutableState<String>.readProfileSettingsBaseUrl(): String = value

internal fun MutableState<String?>.writeProfileSettingsMessage(value: String?) {
    this.value = value
}

internal fun MutableState<String?>.writeProfileSettingsError(value: String?) {
    this.value = value
}

internal fun MutableState<TwoFactorSetupPayload?>.writeProfileSettingsTwoFactorSetup(value: TwoFactorSetupPayload?) {
    this.value = value
}

internal fun MutableState<String>.readLinkListBaseUrl(): String = value

/**
 * Reloads the two-factor and passkey status in the background. The screen's base URL is used once
 * it is loaded; until then the stored one.
 */
internal fun refreshSecurityStatus(
    coroutineScope: CoroutineScope,
    securityLoading: MutableState<Boolean>,
    appSettings: AppSettings,
    baseUrl: MutableState<String>,
    securityStatus: MutableState<SecurityStatusPayload?>,
    resources: Resources,
    localError: MutableState<String?>,
) {
    // The reload runs in the given scope and the function returns at once; callers see the result
    // only through securityStatus or localError.
    coroutineScope.launch {
        securityLoading.value = true
        // A blank screen URL falls back to appSettings.baseUrl(), so an empty field before the
        // settings load still reaches the stored address. A failure leaves the previous
        // securityStatus in place and sets only localError, preferring the exception's message
        // over the security_status_failed text.
        runCatching { RalveVelApi.shared.securityStatus(baseUrl.value.ifBlank { appSettings.baseUrl() }) }
            .onSuccess { securityStatus.value = it }
            .onFailure { error ->
                localError.value = error.localizedMessage ?: resources.getString(R.string.security_status_failed)
            }
        securityLoading.value = false
    }
}
