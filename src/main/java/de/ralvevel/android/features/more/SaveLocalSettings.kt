/*
 * Saves the edited base URL and biometric flag to AppSettings, then turns push registration on or
 * off. The outcome goes to the saved-message or error state. An exception in any step skips the
 * remaining steps and becomes the error text.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.core.service.PushRegistration

internal class SaveLocalSettings(private val errorMessage: MutableState<String?>, private val appSettings: AppSettings, private val pushRegistration: PushRegistration, private val baseUrl: MutableState<String>, private val biometric: MutableState<Boolean>, private val pushEnabled: MutableState<Boolean>, private val resources: Resources, private val savedMessage: MutableState<String?>) {
    suspend fun save() {
        // Clears any earlier error first, so a stale message does not survive a successful save.
        errorMessage.writeLocalSettingsError(null)
        runCatching {
            appSettings.setBaseUrl(baseUrl.readLocalSettingsBaseUrl())
            appSettings.setUseBiometricUnlock(biometric.readLocalSettingsBiometric())
            // Copies back what AppSettings returns, so the field shows the stored value, even if
            // AppSettings changed it.
            baseUrl.writeLocalSettingsBaseUrl(appSettings.baseUrl())
            if (pushEnabled.readLocalSettingsPushEnabled()) {
                // The push callbacks read baseUrl when they run, so they use the value just copied
                // back.
                pushRegistration.enable(appSettings, EnablePushToken(baseUrl))
            } else {
                pushRegistration.disable(appSettings, DisablePushToken(baseUrl))
            }
        }.onSuccess {
            savedMessage.writeLocalSettingsSavedMessage(resources.getString(R.string.settings_saved))
        }.onFailure { error ->
            errorMessage.writeLocalSettingsError(
                error.localizedMessage ?: resources.getString(R.string.settings_push_setup_failed)
            )
        }
    }
}
