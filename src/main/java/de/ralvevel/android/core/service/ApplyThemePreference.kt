/*
 * Saves a ThemePreference into a preferences edit in its storageValue form.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyThemePreference(value: ThemePreference) {
    this[AppSettings.Keys.themePreference] = value.storageValue
}
