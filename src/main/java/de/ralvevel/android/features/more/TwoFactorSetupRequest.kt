/*
 * Asks the server to start two-factor setup at the profile base URL and stores the returned
 * payload in state for the UI. A success or error message is added. Both messages are cleared
 * first, so only this attempt's outcome shows. On failure, the earlier payload stays in place.
 */
package de.ralvevel.android.features.more

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.model.TwoFactorSetupPayload

internal class TwoFactorSetupRequest(private val localMessage: MutableState<String?>, private val localError: MutableState<String?>, private val baseUrl: MutableState<String>, private val resources: Resources, private val twoFactorSetup: MutableState<TwoFactorSetupPayload?>) {
    suspend fun execute() {
        localMessage.writeProfileSettingsMessage(null)
        localError.writeProfileSettingsError(null)
        runCatching {
            // Any exception thrown here goes to onFailure. If it has no localized message, a
            // resource string is shown instead.
            RalveVelApi.shared.setupTwoFactor(baseUrl.readProfileSettingsBaseUrl())
        }.onSuccess { setup ->
            twoFactorSetup.writeProfileSettingsTwoFactorSetup(setup)
            localMessage.writeProfileSettingsMessage(resources.getString(R.string.security_key_created))
        }.onFailure { error ->
            localError.writeProfileSettingsError(
                error.localizedMessage ?: resources.getString(R.string.security_two_factor_setup_failed)
            )
        }
    }
}
