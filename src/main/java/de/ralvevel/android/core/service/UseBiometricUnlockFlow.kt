package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Exposes the biometric-unlock flag from a stream of preference snapshots. */
class UseBiometricUnlockFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each stored snapshot yields one Boolean, so repeated equal values reach the collector
        // too.
        source.collect(UseBiometricUnlockCollector(collector))
    }
}
