/*
 * Records, inside a preferences edit, whether the push permission prompt was already shown,
 * keeping one Boolean entry for each user id.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.applyDidAskPushPermission(userId: Int, value: Boolean) {
    // Per-user key, e.g. userId 7 writes ralveVelDidAskPushPermission.7.
    this[booleanPreferencesKey("ralveVelDidAskPushPermission.$userId")] = value
}
