package de.ralvevel.android.core.service

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Local application settings, such as the biometric-unlock preference.
 * Persisted in its own DataStore file (`ralvevel_settings`).
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ralvevel_settings",
)
