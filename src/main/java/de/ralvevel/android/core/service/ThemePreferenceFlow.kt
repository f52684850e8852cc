/*
 * Exposes the stored theme as a Flow by mapping DataStore Preferences through
 * ThemePreferenceCollector.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemePreferenceFlow(
    private val source: Flow<Preferences>,
) : Flow<ThemePreference> {
    override suspend fun collect(collector: FlowCollector<ThemePreference>) {
        // Nothing is cached, so each collector subscribes to source separately and gets one value
        // per snapshot.
        source.collect(ThemePreferenceCollector(collector))
    }
}
