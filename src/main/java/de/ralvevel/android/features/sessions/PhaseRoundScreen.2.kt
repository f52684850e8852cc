package de.ralvevel.android.features.sessions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import de.ralvevel.android.R
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

@Composable
fun PhaseRoundContent(
    sessionId: Int,
    gateway: PhaseJournalGateway,
    names: Map<Int, String>,
    onBack: () -> Unit,
    /** Stores the draft on the device; null skips draft saving. */
    persistence: PhaseDraftPersistence? = null,
) {
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val snapshot = remember(sessionId) { mutableStateOf<PhaseJournalSnapshot?>(null) }
    // The draft is kept as JSON so it survives in the saved instance state.
    val draftJson = rememberSaveable(sessionId) {
        mutableStateOf(Json.encodeToString(PhaseRoundDraft.serializer(), PhaseRoundDraft()))
    }
    // Saved with the draft so both come back together after recreation.
    val revision = rememberSaveable(sessionId) { mutableStateOf("") }
    val blocked = rememberSaveable(sessionId) { mutableStateOf(false) }
    // Unlike the saveable state above, these reset when the screen is recreated.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val exitMessage = remember { mutableStateOf<String?>(null) }
    // Without persistence there is no stored draft to wait for.
    val restored = remember { mutableStateOf(persistence == null) }
    val storageFailed = remember { mutableStateOf(false) }
    val pendingDraftWrites = remember { mutableStateOf(0) }
    val writesPending = pendingDraftWrites.value > 0
    val draft = Json.decodeFromString(PhaseRoundDraft.serializer(), draftJson.value)

    // Reloads whenever the session or the gateway changes.
    LaunchedEffect(sessionId, gateway) {
        loadPhaseRound(
            persistence,
            resources,
            gateway,
            sessionId,
            busy,
            restored,
            revision,
            blocked,
            draftJson,
            storageFailed,
            error,
            snapshot,
            false,
        )
    }

    // Saves every draft change, but only after the restore finished and a revision is known.
    LaunchedEffect(draftJson.value, revision.value, blocked.value, restored.value) {
        // A persistence of null also skips saving. A blank revision means no snapshot has been
        // loaded yet, so a draft is never stored without the revision it belongs to.
        if (persistence == null || !restored.value || revision.value.isBlank()) return@LaunchedEffect
        pendingDraftWrites.value += 1
        try {
            persistence.save(
                Json.decodeFromString(PhaseRoundDraft.serializer(), draftJson.value),
                revision.value,
                blocked.value,
            )
            // Any later successful save clears an earlier failure.
            storageFailed.value = false
        } catch (e: CancellationException) {
            // A change to any key cancels the running save. Rethrowing keeps that cancellation
            // from being reported as a device storage failure.
            throw e
        } catch (e: Exception) {
            storageFailed.value = true
            error.value = resources.getString(R.string.phase_device_save_error)
        } finally {
            // This runs on cancellation too, so the counter returns to zero. A counter is used
            // instead of a flag so writesPending stays true while any write is still running.
            pendingDraftWrites.value -= 1
        }
    }

    // Back is only intercepted when leaving could lose something: a load in progress, an
    // unfinished or failed write, or a draft that differs from the empty one. Otherwise back is
    // left to the system.
    val hasWork = busy.value || writesPending || storageFailed.value || draft != PhaseRoundDraft()
    BackHandler(enabled = hasWork) {
        requestPhaseRoundExit(writesPending, busy, storageFailed, exitMessage)
    }
    exitMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { exitMessage.value = null },
            confirmButton = {
                PhaseRoundExitConfirm(
                    message,
                    persistence,
                    onBack,
                    scope,
                    draft,
                    revision,
                    blocked,
                    resources,
                    snapshot,
                    writesPending,
                    gateway,
                    draftJson,
                    sessionId,
                    exitMessage,
                    busy,
                    storageFailed,
                    error,
                    restored,
                )
            },
            dismissButton = {
                TextButton(onClick = { exitMessage.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { PhaseRoundExitTitle(message, persistence) },
            text = { PhaseRoundExitText(message, persistence) },
        )
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        PhaseRoundPage(
            snapshot,
            writesPending,
            scope,
            persistence,
            revision,
            blocked,
            draftJson,
            resources,
            gateway,
            sessionId,
            draft,
            onBack,
            names,
            storageFailed,
            restored,
            busy,
            error,
            exitMessage,
        )
    }
}
