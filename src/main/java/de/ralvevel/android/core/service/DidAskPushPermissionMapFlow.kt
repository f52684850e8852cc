/*
 * Gives a per-user Boolean flow over a Preferences flow, handing each snapshot to
 * DidAskPushPermissionMapCollector along with the stored userId.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DidAskPushPermissionMapFlow(
    private val flow: Flow<Preferences>,
    private val userId: Int
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DidAskPushPermissionMapCollector(collector, userId))
    }
}
