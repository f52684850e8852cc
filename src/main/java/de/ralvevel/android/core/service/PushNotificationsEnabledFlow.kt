package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PushNotificationsEnabledFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call subscribes to source anew, handing every Preferences snapshot to
        // PushNotificationsEnabledMapCollector.
        source.collect(PushNotificationsEnabledMapCollector(collector))
    }
}
