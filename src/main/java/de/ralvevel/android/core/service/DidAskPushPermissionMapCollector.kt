/*
 * Maps each Preferences snapshot to whether push permission was already asked for one user, with
 * an absent key reported as false.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector wrapper for user-keyed push permission preference.
 */
class DidAskPushPermissionMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val userId: Int
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key is rebuilt on every emission, so userId 7 reads ralveVelDidAskPushPermission.7.
        val key = booleanPreferencesKey("ralveVelDidAskPushPermission.$userId")
        collector.emit(value[key] ?: false)
    }
}
