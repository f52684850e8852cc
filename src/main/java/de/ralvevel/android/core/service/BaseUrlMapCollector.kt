package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector wrapper extracting [AppSettings.Keys.baseUrl] from [Preferences],
 * with a fixed default URL as fallback.
 */
class BaseUrlMapCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to the fixed URL, so collectors always receive a non-null
        // string.
        collector.emit(value[AppSettings.Keys.baseUrl] ?: "https://service.example")
    }
}
