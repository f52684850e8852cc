package de.ralvevel.android.core.service

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the biometric-unlock flag of each snapshot, treating a missing value as false. */
class UseBiometricUnlockCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A key never written reads as null, so the flag defaults to false.
        downstream.emit(value[AppSettings.Keys.useBiometricUnlock] ?: false)
    }
}
