package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.PlaySession
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readController(state: MutableState<Flip7Controller?>): Flip7Controller? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSession(state: MutableState<PlaySession?>): PlaySession? = state.value
internal fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText(state: MutableState<String?>): String? = state.value

// Starts loading the round in the given scope without waiting for it.
private fun launchRound(
    scope: CoroutineScope,
    controller: Flip7Controller,
    settings: AppSettings,
    controllerState: MutableState<Flip7Controller?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    scope.launch {
        // Clearing the error first hides any message from an earlier attempt during this load.
        loading.value = true; error.value = null
        // The controller is published only on success, before prepare and beginRound run; a failed
        // load keeps the previous controller and records the message.
        controller.loadEngine()
            .onSuccess { engine -> controllerState.value = controller; controller.prepare(engine); controller.beginRound() }
            .onFailure { error.value = it.message }
        // Reached after either result, so loading always ends.
        loading.value = false
    }
}
