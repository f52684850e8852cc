/*
 * Writes the push notifications enabled flag into a mutable preferences edit.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPushNotificationsEnabled(value: Boolean) {
    this[AppSettings.Keys.pushNotificationsEnabled] = value
}
