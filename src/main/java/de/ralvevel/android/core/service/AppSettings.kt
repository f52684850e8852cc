/*
 * Stores local app settings such as the server URL, biometric unlock, theme and push notification
 * state in a preferences DataStore bound to the Context. Each getter reads the current snapshot
 * once with first() and puts in a default when its key is absent, so callers get a single value
 * rather than a stream of changes. Each setter runs one edit transaction on the same store, and
 * later getter calls see the written value.
 */
package de.ralvevel.android.core.service

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Local application settings, such as the biometric-unlock preference.
 * Persisted in its own DataStore file (`ralvevel_settings`).
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ralvevel_settings",
)

/**
 * Holds only the Context and keeps no state of its own, so several AppSettings instances over the
 * same Context read and write the same stored values.
 */
class AppSettings(private val context: Context) {
    /**
     * The stored server URL, or DefaultBaseUrl while none is stored.
     */
    suspend fun baseUrl(): String = context.settingsDataStore.data
        .map { it[Keys.baseUrl] ?: DefaultBaseUrl }
        .first()

    suspend fun setBaseUrl(value: String) {
        // The value is handed to applyBaseUrl on the mutable preferences inside one edit
        // transaction, rather than being assigned directly to Keys.baseUrl.
        context.settingsDataStore.edit { it.applyBaseUrl(this, value) }
    }

    suspend fun useBiometricUnlock(): Boolean = context.settingsDataStore.data
        .map { it[Keys.useBiometricUnlock] ?: false }
        .first()

    suspend fun setUseBiometricUnlock(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.useBiometricUnlock] = value }
    }

    suspend fun assistanceMode(): Boolean = context.settingsDataStore.data
        .map { it[Keys.assistanceMode] ?: false }
        .first()

    suspend fun setAssistanceMode(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.assistanceMode] = value }
    }

    suspend fun themePreference(): ThemePreference = context.settingsDataStore.data
        .map { prefs ->
            val raw = prefs[Keys.themePreference]
            // An absent or unrecognised stored name falls back to the first declared
            // ThemePreference entry, so a name that matches no current entry yields that first
            // entry, and reordering the enum changes this default.
            ThemePreference.entries.firstOrNull { it.name == raw } ?: ThemePreference.entries.first()
        }
        .first()

    suspend fun setThemePreference(value: ThemePreference) {
        context.settingsDataStore.edit { it[Keys.themePreference] = value.name }
    }

    suspend fun pushNotificationsEnabled(): Boolean = context.settingsDataStore.data
        .map { it[Keys.pushNotificationsEnabled] ?: false }
        .first()

    suspend fun setPushNotificationsEnabled(value: Boolean) {
        context.settingsDataStore.edit { it[Keys.pushNotificationsEnabled] = value }
    }

    suspend fun pushDeviceToken(): String? = context.settingsDataStore.data
        .map { it[Keys.pushDeviceToken] }
        .first()

    suspend fun setPushDeviceToken(value: String?) {
        context.settingsDataStore.edit {
            // Null removes the key instead of storing a value, so pushDeviceToken() returns null
            // again afterwards.
            if (value == null) it.remove(Keys.pushDeviceToken) else it[Keys.pushDeviceToken] = value
        }
    }

    /**
     * The key carries the user id, e.g. user 42 uses "ralveVelDidAskPushPermission42", so each
     * user keeps a separate flag that is false until set.
     */
    suspend fun didAskPushPermission(userId: Int): Boolean = context.settingsDataStore.data
        .map { it[booleanPreferencesKey("ralveVelDidAskPushPermission$userId")] ?: false }
        .first()

    suspend fun setDidAskPushPermission(userId: Int, value: Boolean) {
        context.settingsDataStore.edit {
            it[booleanPreferencesKey("ralveVelDidAskPushPermission$userId")] = value
        }
    }

    // Trims the URL and its trailing slashes and adds https:// when no scheme is given.
    internal fun normalizeBaseUrl(value: String): String {
        val trimmed = value.trim().trimEnd('/')
        return when {
            trimmed.startsWith("http://") -> trimmed
            trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }
    }

    // These strings are the persisted key names, and changing one leaves values stored under the
    // old name unread. UseBiometricUnlockCollector also reads useBiometricUnlock through this
    // object.
    internal object Keys {
        val baseUrl = stringPreferencesKey("ralveVelBaseURL")
        val useBiometricUnlock = booleanPreferencesKey("ralveVelUseBiometricUnlock")
        val assistanceMode = booleanPreferencesKey("ralveVelAssistanceMode")
        val themePreference = stringPreferencesKey("ralveVelThemePreference")
        val prepareTwoFactor = booleanPreferencesKey("ralveVelPrepareTwoFactor")
        val preparePasskey = booleanPreferencesKey("ralveVelPreparePasskey")
        val pushNotificationsEnabled = booleanPreferencesKey("ralveVelPushNotificationsEnabled")
        val pushDeviceToken = stringPreferencesKey("ralveVelPushDeviceToken")
    }

    companion object {
        const val DefaultBaseUrl = "https://scoreboard.example"
    }
}
