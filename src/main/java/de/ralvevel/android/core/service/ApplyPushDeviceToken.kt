/*
 * Stores the push device token in a preferences edit, while null, empty or whitespace-only values
 * remove the key instead.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPushDeviceToken(value: String?) {
    if (value.isNullOrBlank()) {
        remove(AppSettings.Keys.pushDeviceToken)
    } else {
        this[AppSettings.Keys.pushDeviceToken] = value
    }
}
