/*
 * Wraps push-token registration as a suspend function value, which SaveLocalSettings hands to
 * PushRegistration.disable.
 */
package de.ralvevel.android.features.more

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.api.RalveVelApi

internal class DisablePushToken(private val baseUrl: MutableState<String>) : suspend (String, Boolean) -> Unit {
    override suspend operator fun invoke(token: String, enabled: Boolean) {
        // The base URL is read when called, and the enabled flag is passed through as the caller
        // gives it.
        RalveVelApi.shared.registerPushToken(baseUrl.readLocalSettingsBaseUrl(), token, enabled)
    }
}
