/*
 * Turns each Preferences snapshot into a ThemePreference and passes it downstream, and
 * ThemePreferenceFlow wraps each caller's collector in it.
 */
package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemePreferenceCollector(
    private val collector: FlowCollector<ThemePreference>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Passes null to fromStorage when the key has never been written.
        collector.emit(ThemePreference.fromStorage(value[AppSettings.Keys.themePreference]))
    }
}
