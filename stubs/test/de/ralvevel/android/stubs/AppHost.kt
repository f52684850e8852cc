// The host part of tests and the start: installs the stand-ins that the app's own code runs against (Keystore,
// Firebase, passkey provider), starts the backend stand-in and points the app's server-URL setting at it before
// MainActivity starts. Use it as the outer rule around the compose rule.
package de.ralvevel.android.stubs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowServiceManager

class AppHost : ExternalResource() {
    lateinit var backend: StandInBackend
        private set

    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        StandInKeyStore.install()
        FirebaseMessaging.resetStandIn()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        backend = StandInBackend()
        runBlocking {
            // The settings store outlives the test in this process: each test starts from empty settings.
            settingsStore().edit { it.clear() }
            AppSettings(context).setBaseUrl(backend.baseUrl)
        }
    }

    override fun after() = backend.close()

    @Suppress("UNCHECKED_CAST")
    private fun settingsStore(): DataStore<Preferences> =
        Class.forName("de.ralvevel.android.core.service.AppSettingsKt")
            .getDeclaredMethod("getSettingsDataStore", Context::class.java)
            .apply { isAccessible = true }
            .invoke(null, context) as DataStore<Preferences>
}
