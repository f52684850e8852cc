/*
 * Maps each Preferences snapshot to the push-notifications-enabled flag.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector wrapper for push notifications enabled preference.
 */
class PushNotificationsEnabledMapCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as disabled, so downstream always gets a non-null Boolean; for
        // example, empty preferences emit false.
        collector.emit(value[AppSettings.Keys.pushNotificationsEnabled] ?: false)
    }
}
