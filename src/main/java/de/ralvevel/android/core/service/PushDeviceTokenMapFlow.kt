/*
 * Wraps a Preferences flow so collectors get the push device token, or null, for every upstream
 * snapshot.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PushDeviceTokenMapFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(PushDeviceTokenMapCollector(collector))
    }
}
