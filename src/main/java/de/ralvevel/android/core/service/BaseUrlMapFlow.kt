/*
 * Turns a flow of Preferences snapshots into a flow of base URL strings, one string per snapshot.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlMapFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing is read until collection starts, and each call wraps only its own downstream
        // collector.
        flow.collect(BaseUrlMapCollector(collector))
    }
}
