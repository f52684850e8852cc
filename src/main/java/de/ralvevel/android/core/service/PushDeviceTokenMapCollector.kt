/*
 * Forwards the stored push device token from each Preferences snapshot, and emits null when the
 * key is absent instead of using a default.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector wrapper for push device token preference.
 */
class PushDeviceTokenMapCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.Keys.pushDeviceToken])
    }
}
