/*
 * Writes the biometric unlock flag into a mutable preferences edit.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUseBiometricUnlock(value: Boolean) {
    this[AppSettings.Keys.useBiometricUnlock] = value
}
