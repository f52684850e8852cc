/*
 * Stores the base URL in preferences only after normalizeBaseUrl on settings has processed it.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBaseUrl(settings: AppSettings, value: String) {
    this[AppSettings.Keys.baseUrl] = settings.normalizeBaseUrl(value)
}
