/*
 * Writes the assistance mode flag into a mutable preferences edit.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyAssistanceMode(value: Boolean) {
    this[AppSettings.Keys.assistanceMode] = value
}
