/*
 * Runs the phase scoring screen for one session, from creating the per-user draft scope through
 * loading the journal, editing a round, and saving or undoing rounds. PhaseRoundScreen builds a
 * PhaseDraftScope, then hands a gateway and a device draft store to PhaseRoundContent.
 * PhaseRoundContent owns every state holder and passes the same MutableState instances down
 * through the page, the list builder and the click handlers, which all read and write them
 * directly. The in-progress round is kept as a JSON string of PhaseRoundDraft. One effect loads
 * the stored draft and the journal, and another writes each draft change to the device. Pending
 * actions reach a single confirmation dialog as short strings in exitMessage.
 */
package de.ralvevel.android.features.sessions

import android.content.Context
import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApiException
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.model.PhaseJournalStatus
import de.ralvevel.android.core.model.PhaseRoundEntry
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.PhaseDraftStore
import de.ralvevel.android.core.scoring.PhaseRoundDraft
import de.ralvevel.android.core.scoring.PhaseStanding
import de.ralvevel.android.core.service.AppSettings
import de.ralvevel.android.shared.LocalAssistanceMode
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Share of the row width the input list takes when the context pane is shown; the pane gets the
 * remainder, so 0.62 leaves 0.38 for the pane.
 */
const val PhaseInputPaneFraction = 0.62f

// Loads the draft scope for the session and shows either a setup message or the round content.
@Composable
internal fun PhaseRoundScreen(
    sessionId: Int,
    userId: Int?,
    appSettings: AppSettings,
    names: Map<Int, String>,
    onBack: () -> Unit,
) {
    // Only the application context is kept here; it supplies noBackupFilesDir for the draft
    // directory below.
    val context: Context = LocalContext.current.applicationContext
    val resources: Resources = LocalResources.current
    // Keyed on all three inputs, so a change to any of them resets the scope to null and shows the
    // preparing text until the effect below finishes again.
    var draftScope by remember(sessionId, userId, appSettings) { mutableStateOf<PhaseDraftScope?>(null) }
    var setupError by remember(userId, sessionId, appSettings) { mutableStateOf<String?>(null) }
    // Restarts whenever an input changes. A null userId makes requireNotNull throw
    // IllegalArgumentException, which ends in the catch below and shows the setup error instead of
    // the content.
    LaunchedEffect(sessionId, userId, appSettings) {
        try {
            draftScope = PhaseDraftScope.create(
                appSettings.baseUrl(),
                requireNotNull(userId),
                sessionId,
            )
        } catch (ex: Exception) {
            // Rethrowing cancellation lets the effect stop when its keys change or the screen
            // leaves composition, instead of reporting that as a setup error.
            if (ex is CancellationException) throw ex
            setupError = resources.getString(R.string.phase_setup_error)
        }
    }

    val scope = draftScope
    if (scope == null) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            // While setupError is null this shows the preparing text; after a failure the same
            // column shows the error, and the back button is the only action.
            Text(setupError ?: stringResource(R.string.phase_preparing))
            TextButton(onClick = onBack, content = PhaseRoundScreenSingletons.backButtonLabel)
        }
        return
    }
    // A new scope starts a new composition group, so the gateway, the persistence and all
    // remembered state inside PhaseRoundContent are created anew rather than carried over from the
    // previous scope.
    key(scope) {
        val gateway = remember(scope) { ApiPhaseJournalGateway(sessionId, scope.baseUrl) }
        val persistence = remember(scope) {
            // Drafts are stored in a "phase-drafts" directory under noBackupFilesDir, which
            // Android leaves out of automatic backups; the scope built from base URL, user and
            // session goes along with the store.
            PhaseDraftPersistence(PhaseDraftStore(File(context.noBackupFilesDir, "phase-drafts")), scope)
        }
        PhaseRoundContent(sessionId, gateway, names, onBack, persistence)
    }
}

/**
 * Holds the screen state and starts two effects: the first load, and a write to the device for
 * every draft change. Each child gets the same state holders, so a change made anywhere shows up
 * everywhere on the next recomposition.
 */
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
    // The snapshot is not saved with the instance state; after recreation it stays null until the
    // load effect fetches the journal again.
    val snapshot = remember(sessionId) { mutableStateOf<PhaseJournalSnapshot?>(null) }
    // The draft is kept as JSON so it survives in the saved instance state.
    val draftJson = rememberSaveable(sessionId) {
        mutableStateOf(Json.encodeToString(PhaseRoundDraft.serializer(), PhaseRoundDraft()))
    }
    // A blank revision means none has been adopted yet. The save effect skips while it is blank,
    // and loadPhaseRound treats blank plus an empty, unblocked draft as a fresh start.
    val revision = rememberSaveable(sessionId) { mutableStateOf("") }
    // Saved, so a draft marked blocked stays blocked after recreation; editing, saving and the
    // discard notice all check it.
    val blocked = rememberSaveable(sessionId) { mutableStateOf(false) }
    // Busy, error and exitMessage are plain remember, so recreation clears a running indicator, an
    // error text and an open dialog.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val exitMessage = remember { mutableStateOf<String?>(null) }
    // Without persistence there is no stored draft to wait for.
    val restored = remember { mutableStateOf(persistence == null) }
    // Set by a failed device read or write; it shows the retry buttons and keeps the back press
    // from leaving.
    val storageFailed = remember { mutableStateOf(false) }
    // A counter rather than a flag: each run of the save effect adds one and its finally takes one
    // away. When a newer change cancels a running write, the count still goes 1 to 2 and back to
    // 0.
    val pendingDraftWrites = remember { mutableStateOf(0) }
    val writesPending = pendingDraftWrites.value > 0
    // Decoded again on every recomposition; every edit goes through updateDraft, so the JSON
    // string is the only copy of the draft.
    val draft = Json.decodeFromString(PhaseRoundDraft.serializer(), draftJson.value)

    // First load with reload = false: it restores any stored draft and then fetches the journal.
    // The effect restarts only if the session or the gateway changes.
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
        // Writing before the restore finished would replace the stored draft with the empty
        // initial one, and without a revision the draft could not be matched to a journal state.
        if (persistence == null || !restored.value || revision.value.isBlank()) return@LaunchedEffect
        pendingDraftWrites.value += 1
        try {
            persistence.save(
                Json.decodeFromString(PhaseRoundDraft.serializer(), draftJson.value),
                revision.value,
                blocked.value,
            )
            // A successful write clears an earlier write failure, which swaps the retry-save
            // button out of the list.
            storageFailed.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            storageFailed.value = true
            error.value = resources.getString(R.string.phase_device_save_error)
        } finally {
            pendingDraftWrites.value -= 1
        }
    }

    // When the draft equals PhaseRoundDraft() and nothing is running or failed, the handler is
    // disabled and the system back goes straight to the caller.
    val hasWork = busy.value || writesPending || storageFailed.value || draft != PhaseRoundDraft()
    // While enabled, the handler consumes every back press. requestPhaseRoundExit opens the "back"
    // dialog only when no write, load or storage failure is pending; otherwise the press does
    // nothing.
    BackHandler(enabled = hasWork) {
        requestPhaseRoundExit(writesPending, busy, storageFailed, exitMessage)
    }
    // exitMessage holds the pending action as a string. The values set in this file are "back",
    // "undo", "discard" and "reload", and any non-null value shows the dialog; dismissing or
    // cancelling clears it.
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
    // BoxWithConstraints gives PhaseRoundPage the maxWidth it uses to decide on the context pane.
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

/**
 * Thin accessors over MutableState. Each one reads or writes value unchanged, and the names only
 * tell which state the caller means.
 */
private fun MutableState<PhaseJournalSnapshot?>.snapshotOrNull(): PhaseJournalSnapshot? = value

private fun MutableState<String>.draftText(): String = value

private fun MutableState<String>.revisionText(): String = value

private var MutableState<Boolean>.blocked: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun MutableState<Boolean>.busy(): Boolean = value

private fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

private val MutableState<String?>.errorOrNull: String?
    get() = value

private var MutableState<Boolean>.loaded: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.hasError: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Encodes with the default Json, like the initial value in PhaseRoundContent. An empty draft
 * therefore always encodes to the same string that loadPhaseRound compares against.
 */
private fun MutableState<String>.updateDraft(draft: PhaseRoundDraft) {
    setDraftText(this, Json.encodeToString(draft))
}

/**
 * When the map has no entry for the id, the player_fallback string is formatted with the numeric
 * id.
 */
internal fun phaseRoundContentName(playerNames: Map<Int, String>, resources: Resources, playerId: Int): String =
    playerNames[playerId] ?: resources.getString(R.string.player_fallback, playerId)

/**
 * Loads in two stages. On the first call without reload it restores the stored draft into the
 * revision, blocked and draft states. It then fetches the journal and decides whether the local
 * draft still fits the journal's revision. The errorState parameter is the storage-failure flag,
 * and message is the visible error text.
 */
internal suspend fun loadPhaseRound(
    draftStore: PhaseDraftPersistence?,
    resources: Resources,
    phaseJournal: PhaseJournalGateway,
    sessionId: Int,
    loading: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
    revisionState: MutableState<String>,
    blockedState: MutableState<Boolean>,
    encodedDraft: MutableState<String>,
    errorState: MutableState<Boolean>,
    message: MutableState<String?>,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    reload: Boolean,
) {
    // busy is set first, and the finally clears it on every path, including the early return after
    // a failed draft read.
    loading.setBusy(true)
    try {
        // The stored draft is restored only once: a later call, or any reload, skips straight to
        // the journal.
        if (!loadedState.loaded && !reload) {
            if (draftStore != null) {
                try {
                    // A null result means nothing is stored, so the states keep their initial
                    // values.
                    draftStore.load()?.let { stored ->
                        setRoundText(revisionState, stored.revision)
                        blockedState.blocked = stored.blocked
                        encodedDraft.updateDraft(stored.draft)
                    }
                } catch (cause: Exception) {
                    if (cause is CancellationException) throw cause
                    // Returning before loaded is set keeps restored false. The list then offers to
                    // read the draft again, and the journal is not fetched.
                    errorState.hasError = true
                    setRoundNote(message, resources.getString(R.string.phase_load_draft_error))
                    return@loadPhaseRound
                }
            }
            loadedState.loaded = true
        }
        // A snapshot for another session, or one with a blank revision, fails these require checks
        // with IllegalArgumentException; the catch below reports it and the snapshot is never
        // applied.
        val loadedSnapshot = phaseJournal.load()
        require(loadedSnapshot.sessionId == sessionId)
        require(loadedSnapshot.revision.isNotBlank())
        // On reload the stored draft is replaced by an empty one under the new revision before any
        // screen state changes.
        if (reload && draftStore != null) {
            val cleared = PhaseRoundDraft()
            draftStore.save(cleared, loadedSnapshot.revision, blocked = false)
        }
        setPhaseSnapshot(snapshot, loadedSnapshot)
        // The encoding of an empty draft, compared as a string with the current draft JSON.
        val primerOnly = Json.encodeToString(PhaseRoundDraft())
        // Adopt the journal's revision when reloading or when no local draft exists yet.
        if (reload || revisionState.revisionText().isBlank() && encodedDraft.draftText() == primerOnly && !blockedState.blocked) {
            setRoundText(revisionState, loadedSnapshot.revision)
            encodedDraft.updateDraft(PhaseRoundDraft())
            blockedState.blocked = false
            setRoundNote(message, null)
        } else if (revisionState.revisionText() != loadedSnapshot.revision) {
            // A blocked draft stays visible but cannot be edited or saved; it can only be
            // discarded.
            blockedState.blocked = true
            setRoundNote(message, resources.getString(R.string.phase_changed_error))
        } else if (blockedState.blocked) {
            setRoundNote(message, resources.getString(R.string.phase_blocked_draft_error))
        }
        // Set again for the reload paths; clearing errorState here also hides a storage failure
        // once the journal has loaded.
        loadedState.loaded = true
        errorState.hasError = false
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        // Failed require checks also end here, so the shown text is the exception's own message
        // whenever it has one, and the generic load error otherwise.
        setRoundNote(message, cause.localizedMessage ?: resources.getString(R.string.phase_load_error))
    } finally {
        loading.setBusy(false)
    }
}

// State setters used by the phase round content.

private fun setPhaseSnapshot(state: MutableState<PhaseJournalSnapshot?>, snapshot: PhaseJournalSnapshot) {
    state.value = snapshot
}

private fun setRoundText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setRoundNote(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setPersistedText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setDraftText(state: MutableState<String>, text: String) {
    state.value = text
}

// Opens the "back" confirmation unless one of the lock states is set or confirmation is skipped.
private fun requestPhaseRoundExit(
    skipConfirm: Boolean,
    firstLock: MutableState<Boolean>,
    secondLock: MutableState<Boolean>,
    pendingAction: MutableState<String?>,
) =
    if (!firstLock.busy() &&
        !skipConfirm &&
        !secondLock.busy()
    ) {
        setPersistedText(pendingAction, "back")
    } else Unit

/**
 * "undo" has its own title. "back" asks to leave when drafts are stored and to discard when they
 * are not, and every other action, such as "reload" or "discard", uses the discard title.
 */
@Composable
private fun PhaseRoundExitTitle(
    action: String,
    persistence: PhaseDraftPersistence?,
) =
    Text( stringResource( when (action) {
            "undo" -> R.string.phase_undo_title
            "back" -> if (persistence != null) {
                R.string.phase_leave_title
            } else {
                R.string.phase_discard_title
            }
            else -> R.string.phase_discard_title
        })
    )

/**
 * Follows the same mapping as the title, so title and text always describe the same action.
 */
@Composable
private fun PhaseRoundExitText(
    action: String,
    persistence: PhaseDraftPersistence?,
) =
    Text( stringResource( when (action) {
            "undo" -> R.string.phase_undo_message
            "back" -> if (persistence != null) {
                R.string.phase_leave_message
            } else {
                R.string.phase_discard_message
            }
            else -> R.string.phase_discard_message
        })
    )

/**
 * Clearing the message first closes the dialog before any work starts. The draft and skipConfirm
 * are the values from the composition that showed the dialog.
 */
@Composable
private fun PhaseRoundExitConfirm(
    action: String,
    persistence: PhaseDraftPersistence?,
    onLeave: () -> Unit,
    scope: CoroutineScope,
    draft: PhaseRoundDraft,
    revision: MutableState<String>,
    blocked: MutableState<Boolean>,
    resources: Resources,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    skipConfirm: Boolean,
    gateway: PhaseJournalGateway,
    draftJson: MutableState<String>,
    sessionId: Int,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    error: MutableState<String?>,
    restored: MutableState<Boolean>,
) =
    TextButton(onClick = {
        setPersistedText(message, null)
        // Leaving without persistence exits directly; otherwise the draft is saved or the action submitted.
        if (action == "back") {
            // Without persistence there is nothing to keep on the device, so leaving happens at
            // once.
            if (persistence == null) {
               onLeave()
            } else {
                // The scope comes from rememberCoroutineScope in PhaseRoundContent, so this work
                // is cancelled when that content leaves composition.
                scope.launch {
                    saveAndLeave(
                        persistence,
                        draft,
                        onLeave,
                        resources,
                        busy,
                        revision,
                        blocked,
                        storageFailed,
                        error
                    )
                }
            }
        } else {
            scope.launch {
                // skipConfirm (a draft write still running) is captured at click time, so later
                // changes do not affect this submit.
                undoOrLoad(
                    action,
                    skipConfirm,
                    draft,
                    resources,
                    persistence,
                    gateway,
                    snapshot,
                    busy,
                    restored,
                    blocked,
                    storageFailed,
                    error,
                    revision,
                    draftJson,
                    sessionId
                )
            }
        }
    }, modifier = Modifier.testTag("phase-confirm")) {
        // The platform's standard OK string is used rather than an app string.
        Text(stringResource(android.R.string.ok))
    }

/**
 * Lays out the input list and, on wide layouts, the context pane beside it. Both read the same
 * snapshot state.
 */
@Composable
private fun BoxWithConstraintsScope.PhaseRoundPage(
    snapshotState: MutableState<PhaseJournalSnapshot?>,
    writesPending: Boolean,
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence?,
    revision: MutableState<String>,
    blocked: MutableState<Boolean>,
    draftJson: MutableState<String>,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    draft: PhaseRoundDraft,
    onLeave: () -> Unit,
    playerNames: Map<Int, String>,
    storageFailed: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    exitMessage: MutableState<String?>,
) =
    run {
        val assistanceMode = LocalAssistanceMode.current
        // The context pane is only considered for an active, writable journal.
        val supportingPane =
            if (snapshotState.snapshotOrNull()?.let { snapshot ->
                    snapshot.active &&
                        (snapshotState.snapshotOrNull()?.canWrite ?: false)
                } ?: false
            ) {
                // The width is rounded to whole dp before the layout decision; for example, 599.6
                // dp becomes 600.
                val availableWidthDp = maxWidth.value.roundToInt()
                val fontScale = LocalDensity.current.fontScale
                phaseWorkspaceUsesSupportingPane( availableWidthDp, fontScale, assistanceMode)
            } else false
        Row(modifier = Modifier.fillMaxSize()) {
            // The list takes the weight 0.62 next to the pane's 0.38, or the full width with
            // weight 1 when there is no pane.
            LazyColumn(
                modifier = Modifier.testTag( tag = "phase-round-list").weight( weight = if (supportingPane) PhaseInputPaneFraction else 1F).fillMaxHeight().imePadding().padding( all = 16.dp),
                verticalArrangement = Arrangement.spacedBy( space = 16.dp),
                content = {
                    phaseRoundContentItems(
                        assistanceMode,
                        writesPending,
                        restored,
                        scope,
                        persistence,
                        error,
                        busy,
                        storageFailed,
                        resources,
                        gateway,
                        sessionId,
                        snapshotState,
                        blocked,
                        revision,
                        draft,
                        onLeave,
                        draftJson,
                        exitMessage,
                        supportingPane,
                        playerNames,
                    )
                }
            )
            // The divider and the pane appear only when a snapshot exists and supportingPane is
            // true, matching the list's weight.
            snapshotState.snapshotOrNull()?.takeIf { supportingPane }?.let { snapshot ->
                VerticalDivider(modifier = Modifier.fillMaxHeight())
                PhaseWorkspaceContextPane(
                    snapshot,
                    playerNames,
                    Modifier.testTag(tag = "phase-context-pane").weight(weight = 1F - PhaseInputPaneFraction).fillMaxHeight()
                )
            }
        }
    }

// The side pane of wide layouts: the live standing and the recent rounds, which the list then
// leaves out.
@Composable
private fun PhaseWorkspaceContextPane(
    snapshot: PhaseJournalSnapshot,
    playerNames: Map<Int, String>,
    modifier: Modifier,
) {
    // The pane computes the same standing order and recent indices as the list, so both show the
    // same rows.
    val resources = LocalResources.current
    val standingPlayerIds = phaseStandingOrder(snapshot)
    val recent = phaseRecentRoundIndices(snapshot.rounds.size)
    LazyColumn(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = PhaseRoundScreenSingletons.liveStandingColumn)
        // The keys are prefixed "pane-standing-", which keeps them apart from the list's
        // "standing-" keys.
        items(standingPlayerIds.size, key = { "pane-standing-${standingPlayerIds[it]}" }) { index ->
            PhaseWorkspaceStandingItem(standingPlayerIds, snapshot, playerNames, resources)(this, index)
        }
        if (recent.isNotEmpty()) {
            item(content = PhaseRoundScreenSingletons.recentRoundsTitle)
            items(recent.size, contentType = PhaseRoundItemContentType({ "phase-round" }, recent)) { index ->
                PhaseRoundItemContent(recent, snapshot, playerNames)(this, index)
            }
        }
    }
}

// Builds the list content of the phase round screen: hints, the header, draft storage notes,
// the saved-round summary, standings, the new round, history and the saved rounds.
private fun LazyListScope.phaseRoundContentItems(
    screenReaderMode: Boolean,
    writesPending: Boolean,
    restored: MutableState<Boolean>,
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence?,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    snapshotState: MutableState<PhaseJournalSnapshot?>,
    blocked: MutableState<Boolean>,
    revision: MutableState<String>,
    draft: PhaseRoundDraft,
    onFinish: () -> Unit,
    draftJson: MutableState<String>,
    exitMessage: MutableState<String?>,
    supportingPane: Boolean,
    playerNames: Map<Int, String>,
) {
    // The screen reader hint comes first, so it is read before any other content.
    if (screenReaderMode) {
        item { Text(stringResource(R.string.phase_screen_reader_hint)) }
    }
    // The action row and title appear even before a snapshot has loaded, so back and reload are
    // always reachable.
    item {
        PhaseRoundActionRow(
            writesPending, scope, busy, draft, exitMessage, errorMessage, onFinish, persistence, resources, gateway,
            sessionId, snapshotState, restored, blocked, storageFailed, revision, draftJson,
        )
    }
    // Shown while at least one draft write is counted as pending.
    if (writesPending) {
        item(content = PhaseRoundScreenSingletons.draftSavingText)
    }
    // A failed read offers to read the stored draft again; a failed write offers to write it again.
    if (storageFailed.value) {
        item(content = PhaseRoundScreenSingletons.localSaveIncompleteText)
        item {
            // restored is false only when the stored draft could not be read, so that case gets
            // the read retry and every other failure gets the write retry.
            if (!restored.value) {
                TextButton(
                    onClick = {
                        scope.launch {
                            reloadDraft(
                                persistence, resources, gateway, sessionId, busy, restored, revision, blocked,
                                draftJson, storageFailed, errorMessage, snapshotState,
                            )
                        }
                    },
                    enabled = !busy.value,
                    content = PhaseRoundScreenSingletons.retryReadDraftLabel,
                )
            } else {
                TextButton(
                    onClick = { scope.launch { saveDraft(persistence, draft, busy, revision, blocked, storageFailed) } },
                    enabled = !busy.value,
                    content = PhaseRoundScreenSingletons.retrySaveDraftLabel,
                )
            }
        }
    }
    // A blocked draft belongs to an older state of the journal; it can only be discarded.
    if (blocked.value) {
        item { Text(stringResource(R.string.phase_stored_draft_notice)) }
        item { StoredDraftDiscardButton(busy, exitMessage) }
    }
    // Everything below needs a loaded journal; until then the list ends after the storage notes.
    val snapshot = snapshotState.value
    if (snapshot != null) {
        // Only tied players enter scores during a tiebreak; otherwise everybody does.
        val inputPlayerIds = snapshot.state.tiePlayerIds.ifEmpty { snapshot.state.players.keys.toList() }
        // Editing needs write access, no running operation and no blocked draft.
        val canEdit = snapshot.canWrite && !busy.value && !blocked.value
        // The round count drives both the plural choice and the shown number.
        item {
            Text(
                text = pluralStringResource(
                    R.plurals.phase_rounds_saved,
                    snapshot.state.roundCount,
                    snapshot.state.roundCount,
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            if (snapshot.state.status == PhaseJournalStatus.Playoff) {
                Text(stringResource(R.string.phase_playoff_message))
            }
            snapshot.state.winnerId?.let { winnerId ->
                Text(stringResource(R.string.phase_winner, phaseRoundContentName(playerNames, resources, winnerId)))
            }
            // An active journal without write access is shown read-only; a finished one with write
            // access still offers corrections.
            if (!snapshot.canWrite && snapshot.active) {
                Text(stringResource(R.string.phase_read_only_message))
            }
            if (!snapshot.active && snapshot.canWrite) {
                Text(stringResource(R.string.phase_finished_correction_hint))
            }
        }
        // With the supporting pane the list leaves out the standings and the saved-round list:
        // the context pane shows them.
        if (!supportingPane) {
            val standingPlayerIds = phaseStandingOrder(snapshot)
            item(content = PhaseRoundScreenSingletons.liveStandingColumn)
            items(standingPlayerIds.size, key = { "standing-${standingPlayerIds[it]}" }) { index ->
                PhaseRoundContentStandingItem(standingPlayerIds, snapshot, playerNames, resources)(this, index)
            }
        }
        // New round input appears only while the journal is active.
        if (snapshot.active) {
            item(content = PhaseRoundScreenSingletons.newRoundTitle)
            items(inputPlayerIds.size, key = { "input-${inputPlayerIds[it]}" }) { index ->
                PhaseRoundContentCardItem(inputPlayerIds, snapshot, draft, canEdit, draftJson, playerNames, resources)(this, index)
            }
            item {
                // The first argument is true only for an editable screen with a non-empty draft.
                PhaseRoundPrimaryButton(
                    canEdit && draft != PhaseRoundDraft(), writesPending, scope, busy, draft, snapshotState, blocked,
                    storageFailed, errorMessage, revision, draftJson, persistence, resources, gateway,
                )
            }
        }
        item(content = PhaseRoundScreenSingletons.historyTitle)
        if (snapshot.rounds.isEmpty()) {
            // With no rounds there is nothing to undo, so the hint takes the undo button's place.
            item(content = PhaseRoundScreenSingletons.firstRoundHint)
        } else if (snapshot.canWrite) {
            // Undo works on a finished journal too, so it only needs write access and a round.
            item { PhaseRoundUndoButton(busy, writesPending, exitMessage) }
        }
        if (!supportingPane) {
            val recent = phaseRecentRoundIndices(snapshot.rounds.size)
            if (recent.isNotEmpty()) {
                item(content = PhaseRoundScreenSingletons.recentRoundsTitle)
                // Saved rounds are listed newest first by their index in `snapshot.rounds`.
                items(recent.size, key = { "round-${recent[it]}" }, contentType = PhaseRoundItemContentType({ "phase-round" }, recent)) { index ->
                    PhaseRoundItemContent(recent, snapshot, playerNames)(this, index)
                }
            }
        }
    }
}

@Composable
private fun StoredDraftDiscardButton(
    busy: MutableState<Boolean>,
    exitMessage: MutableState<String?>,
) {
    // Disabled while busy, so a discard cannot overlap another operation. The click only asks
    // for confirmation; the discard itself runs from the dialog.
    TextButton(
        onClick = { setPersistedText(exitMessage, "discard") },
        enabled = !busy.value,
    ) {
        Text(stringResource(R.string.phase_stored_draft_discard))
    }
}

// Players ordered as in the live standing: the furthest phase first, then the lower penalty total.
private fun phaseStandingOrder(snapshot: PhaseJournalSnapshot): List<Int> =
    snapshot.state.players.entries
        .sortedByDescending { (_, player) -> PhaseStanding(player.nextPhase, -player.penaltyTotal) }
        .map { it.key }

/** One standing row: name, the phase the player plays next and the penalty total. */
@Composable
internal fun PhaseStandingCard(name: String, nextPhase: Int, penaltyTotal: Long) {
    val resources = LocalResources.current
    Card(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(Modifier.weight(1f)) {
                Text(text = name, style = MaterialTheme.typography.bodyLarge)
                // Builds the same negated standing as the sort order, so the label matches the
                // card's place in the list.
                Text(PhaseStanding(nextPhase, -penaltyTotal).displayLabel(resources))
            }
            Text(
                text = stringResource(R.string.phase_penalty_total, penaltyTotal),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
            )
        }
    }
}

/** One saved round: its number, who went out, and each player's penalty and phase. */
@Composable
internal fun PhaseRoundSummary(index: Int, entry: PhaseRoundEntry, names: Map<Int, String>) {
    // The round index is zero-based, and index + 1 gives the displayed number; players are listed
    // in the order of entry.players.
    val resources = LocalResources.current
    Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Text(
            stringResource(R.string.phase_round_summary, index + 1, phaseRoundContentName(names, resources, entry.outPlayerId)),
            style = MaterialTheme.typography.titleSmall,
        )
        entry.players.forEach { (playerId, input) ->
            Text(
                stringResource(
                    if (input.phaseCompleted) R.string.phase_round_player_completed else R.string.phase_round_player,
                    phaseRoundContentName(names, resources, playerId),
                    input.penaltyPoints,
                ),
            )
        }
    }
}

/** The penalty field: digits only, checked in steps of five when the round is saved. */
@Composable
internal fun PhaseScoreField(
    label: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each edit is passed unchanged to onValueChange. The number keyboard only sets the soft
    // keyboard layout, and ImeAction.Next moves focus to the next field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        supportingText = PhaseRoundScreenSingletons.penaltyHint,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
    )
}

// One seat of the new round: whether this player went out, the penalty points and whether the
// phase was completed. Choosing who went out gives that player 0 points and a completed phase,
// as the round rules require.
@Composable
internal fun phaseRoundCardContent(
    seat: Int,
    current: PhaseJournalSnapshot,
    draft: PhaseRoundDraft,
    editable: Boolean,
    draftJson: MutableState<String>,
    names: Map<Int, String>,
    resources: Resources,
) {
    // Every change copies the current draft and writes it back through updateDraft, so the draft
    // JSON stays the single source of the fields shown.
    val name = phaseRoundContentName(names, resources, seat)
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.testTag("phase-out-$seat")) {
            // Example: choosing seat 3 sets points[3] to "0" and completed[3] to true. Choosing
            // seat 5 afterwards adds the same for seat 5, and seat 3 keeps its entries but gets
            // its field and checkbox back.
            PhaseOutSelection(name, selected = draft.outPlayerId == seat, enabled = editable, onSelect = {
                draftJson.updateDraft(
                    draft.copy(
                        outPlayerId = seat,
                        points = draft.points + (seat to "0"),
                        completed = draft.completed + (seat to true),
                    ),
                )
            })
        }
        // The player who went out has no penalty field or checkbox, since their values are fixed
        // by the selection.
        if (draft.outPlayerId != seat) {
            PhaseScoreField(
                label = name,
                value = draft.points[seat].orEmpty(),
                enabled = editable,
                onValueChange = { input -> draftJson.updateDraft(draft.copy(points = draft.points + (seat to input))) },
                modifier = Modifier.testTag("phase-points-$seat"),
            )
            // The whole row is the toggle, with a minimum 48 dp height and Role.Checkbox. The
            // Checkbox has onCheckedChange = null, so only the row handles clicks and it is
            // announced as one control.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = draft.completed[seat] == true,
                        enabled = editable,
                        role = Role.Checkbox,
                        onValueChange = { done -> draftJson.updateDraft(draft.copy(completed = draft.completed + (seat to done))) },
                    )
                    .testTag("phase-completed-$seat"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Checkbox(checked = draft.completed[seat] == true, onCheckedChange = null, enabled = editable)
                // Falls back to phase 1 when the snapshot has no state for this seat.
                Text(stringResource(R.string.phase_completed_label, current.state.players[seat]?.nextPhase ?: 1))
            }
        }
    }
}

/**
 * At most this many recent rounds are listed, in the list or in the pane.
 */
private const val PHASE_ROUND_RECENT_ROUND_LIMIT = 5

/**
 * Shows the back and reload buttons, the title, a progress bar while busy and the current error
 * text. reloadSignal is the same exitMessage state that drives the dialog.
 */
@Composable
private fun PhaseRoundActionRow(
    saving: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draft: PhaseRoundDraft,
    reloadSignal: MutableState<String?>,
    errorMessage: MutableState<String?>,
    onDone: () -> Unit,
    persistence: PhaseDraftPersistence?,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    restored: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    revision: MutableState<String>,
    draftJson: MutableState<String>,
) {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Back is disabled while a draft write or a load or save is running.
        val actionEnabled = !saving && !busy.value
        // Keyed on draft and onDone, so the lambda compares against the current draft; the signal
        // state is the same instance for the whole screen.
        val onBack = remember(draft, onDone) {
            {
                handleBackClick(
                    draft = draft,
                    onDone = onDone,
                    backSignal = reloadSignal,
                )
            }
        }
        TextButton(onBack, enabled = actionEnabled, modifier = Modifier.testTag("phase-back"), content = PhaseRoundScreenSingletons.secondBackButtonLabel)
        // Reload stays enabled while busy; handleSubmitClick then asks for confirmation instead of
        // starting.
        val submitEnabled = !saving
        val onSubmit = remember(
            draft,
            scope,
            persistence,
            resources,
            gateway,
            sessionId,
        ) {
            {
                handleSubmitClick(
                    draft = draft,
                    scope = scope,
                    persistence = persistence,
                    resources = resources,
                    gateway = gateway,
                    sessionId = sessionId,
                    busy = busy,
                    snapshot = snapshot,
                    restored = restored,
                    blocked = blocked,
                    storageFailed = storageFailed,
                    errorMessage = errorMessage,
                    revision = revision,
                    draftJson = draftJson,
                    reloadSignal = reloadSignal,
                )
            }
        }
        OutlinedButton(onSubmit, enabled = submitEnabled) {
            Text(stringResource(R.string.phase_reload_saved_round))
        }
    }
    Text(
        stringResource(R.string.phase_title),
        style = MaterialTheme.typography.headlineMedium,
    )
    if (busy.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // The polite live region lets screen readers announce a new error without interrupting.
    errorMessage.errorOrNull?.let { message ->
        val errorColor = MaterialTheme.colorScheme.error
        Text(
            message,
            modifier = Modifier.testTag("phase-message").semantics { liveRegion = LiveRegionMode.Polite },
            color = errorColor,
        )
    }
}

// Leaving with unsaved input asks for confirmation instead of closing right away.
private fun handleBackClick(
    draft: PhaseRoundDraft,
    onDone: () -> Unit,
    backSignal: MutableState<String?>,
) {
    // The draft is a value compared by equality, so any entered point, completion or out choice
    // counts as unsaved input.
    if (draft != PhaseRoundDraft()) {
        backSignal.value = "back"
    } else {
        onDone()
    }
}

// Reloading only starts directly when nothing is pending; otherwise it asks for confirmation.
private fun handleSubmitClick(
    draft: PhaseRoundDraft,
    scope: CoroutineScope,
    persistence: PhaseDraftPersistence?,
    resources: Resources,
    gateway: PhaseJournalGateway,
    sessionId: Int,
    busy: MutableState<Boolean>,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    restored: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    revision: MutableState<String>,
    draftJson: MutableState<String>,
    reloadSignal: MutableState<String?>,
) {
    // A running operation or unsaved input turns the reload into a confirmation; the dialog then
    // shows the discard title and text.
    if (busy.value || draft != PhaseRoundDraft()) {
        reloadSignal.value = "reload"
    } else {
        // The reload runs in a coroutine, so the click handler returns at once. Its progress shows
        // through the state holders passed in.
        scope.launch {
            undoOrLoad(
                "reload", false, draft, resources, persistence, gateway, snapshot, busy, restored, blocked,
                storageFailed, errorMessage, revision, draftJson, sessionId,
            )
        }
    }
}

/**
 * The full-width save button for the new round, enabled by the dirty, busy and saving checks.
 */
@Composable
private fun PhaseRoundPrimaryButton(
    dirty: Boolean,
    saving: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draft: PhaseRoundDraft,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    revision: MutableState<String>,
    draftJson: MutableState<String>,
    persistence: PhaseDraftPersistence?,
    resources: Resources,
    gateway: PhaseJournalGateway,
) {
    // Saving needs unsaved changes, and is blocked while busy or while a draft write is running.
    val enabled = dirty && !busy.value && !saving
    // Only the plain values are keys; the state holders are the same instances for the whole
    // screen and are read when the click runs.
    val onClick = remember(
        scope,
        saving,
        draft,
        resources,
        persistence,
        gateway,
    ) {
        {
            launchPrimaryAction(
                scope = scope,
                saving = saving,
                draft = draft,
                resources = resources,
                persistence = persistence,
                gateway = gateway,
                snapshot = snapshot,
                busy = busy,
                blocked = blocked,
                storageFailed = storageFailed,
                errorMessage = errorMessage,
                revision = revision,
                draftJson = draftJson,
            )
        }
    }
    Button(onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().testTag("phase-save"), content = PhaseRoundScreenSingletons.saveRoundLabel)
}

private fun launchPrimaryAction(
    scope: CoroutineScope,
    saving: Boolean,
    draft: PhaseRoundDraft,
    resources: Resources,
    persistence: PhaseDraftPersistence?,
    gateway: PhaseJournalGateway,
    snapshot: MutableState<PhaseJournalSnapshot?>,
    busy: MutableState<Boolean>,
    blocked: MutableState<Boolean>,
    storageFailed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    revision: MutableState<String>,
    draftJson: MutableState<String>,
) {
    scope.launch {
        // phaseRoundSaveDraftAction returns a function, and the trailing () invokes it at once
        // inside the coroutine.
        phaseRoundSaveDraftAction(
            savingDraft = saving,
            draft = draft,
            resources = resources,
            persistence = persistence,
            gateway = gateway,
            snapshot = snapshot,
            busy = busy,
            blocked = blocked,
            storageFailed = storageFailed,
            error = errorMessage,
            revision = revision,
            draftJson = draftJson,
        )()
    }
}

@Composable
private fun PhaseRoundUndoButton(
    busy: MutableState<Boolean>,
    saving: Boolean,
    reloadSignal: MutableState<String?>,
) {
    // Undo is disabled while busy or while a draft write is pending.
    val enabled = !busy.value && !saving
    // Remembered without keys: the lambda only captures the signal state, which PhaseRoundContent
    // keeps for its lifetime.
    val onUndoClick = remember {
        {
            reloadSignal.value = "undo"
        }
    }
    OutlinedButton(onUndoClick, enabled = enabled, modifier = Modifier.testTag("phase-undo"), content = PhaseRoundScreenSingletons.undoRoundLabel)
}

/**
 * Thin wrapper that gives the phase screen defaults of font scale 1 and no assistance mode.
 */
internal fun phaseWorkspaceUsesSupportingPane(
    availableWidthDp: Int,
    fontScale: Float = 1f,
    assistanceMode: Boolean = false,
): Boolean =
    scoreWorkspaceUsesSupportingPane(
        availableWidthDp = availableWidthDp,
        fontScale = fontScale,
        assistanceMode = assistanceMode,
    )

// Indices of the most recent rounds, newest first.
internal fun phaseRecentRoundIndices(
    roundCount: Int,
    limit: Int = PHASE_ROUND_RECENT_ROUND_LIMIT,
): List<Int> {
    // No rounds, or a limit of zero or less, gives an empty list rather than an empty or reversed
    // range.
    if (roundCount <= 0 || limit <= 0) return emptyList()
    // Example: 7 rounds with limit 5 gives 6 down to 2, which is [6, 5, 4, 3, 2]; 3 rounds give
    // [2, 1, 0].
    val first = (roundCount - 1).downTo(maxOf(0, roundCount - limit))
    return first.toList()
}

// Stores the draft locally, then appends or undoes a round on the journal and mirrors the
// result into the screen state; failures are reported through the error state.
internal suspend fun saveRound(
    busy: Boolean,
    draft: PhaseRoundDraft,
    resources: Resources,
    draftStore: PhaseDraftPersistence?,
    gateway: PhaseJournalGateway,
    snapshotState: MutableState<PhaseJournalSnapshot?>,
    savingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    lockedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    revisionState: MutableState<String>,
    draftState: MutableState<String>,
    undo: Boolean,
) {
    // Without a loaded snapshot there is nothing to append to or undo.
    val current = snapshotState.value ?: return
    // Any save, load or blocked draft in progress, or the caller's own busy flag, ends the call
    // silently.
    if (savingState.value || busyState.value || lockedState.value || busy) return
    // Appending needs an active journal; undoing only needs write access, so a finished journal
    // can still be corrected.
    if (!current.canWrite || !undo && !current.active) return
    val entry = try {
        // During a tiebreak only the tied players enter a round, the same rule the input cards
        // use.
        val playerIds = current.state.tiePlayerIds.ifEmpty { current.state.players.keys.toList() }
        if (undo) {
            null
        } else {
            // An IllegalArgumentException from building the entry is shown as the input error, and
            // nothing is sent or saved.
            draft.entry(playerIds)
        }
    } catch (exception: IllegalArgumentException) {
        errorState.value = exception.localizedMessage ?: resources.getString(R.string.phase_check_input_error)
        return
    }
    // From here on the finally clears savingState on every path, including the early returns.
    savingState.value = true
    try {
        var pendingFailure: Exception? = null
        var committed = false
        if (draftStore != null) {
            // The draft is written to the device before the server request.
            try {
                draftStore.save(draft, revisionState.value, blocked = busyState.value)
            } catch (failure: Exception) {
                // Cancellation during the local write is held back: the server call is skipped,
                // and the branch below sets the interrupted message and rethrows it.
                if (failure is CancellationException) {
                    pendingFailure = failure
                } else {
                    // Any other local write failure blocks the draft and stops before the server
                    // request.
                    lockedState.value = true
                    errorState.value = resources.getString(R.string.phase_draft_save_error)
                    return
                }
            }
        }
        if (pendingFailure == null) {
            try {
                val result = if (undo) {
                    gateway.undo(revisionState.value)
                } else {
                    gateway.append(revisionState.value, requireNotNull(entry))
                }
                // Any status other than Finished keeps the journal active, so further rounds stay
                // possible.
                val active = result.state.status != PhaseJournalStatus.Finished
                // Set right after the server answered, so a failure in the local steps below is
                // known to come after the server stored the change.
                committed = true
                // The rounds list is updated locally instead of reloaded: undo drops the last
                // entry and append adds the new one, so 4 rounds become 3 or 5.
                val rounds = if (undo) {
                    current.rounds.dropLast(1)
                } else {
                    current.rounds + requireNotNull(entry)
                }
                snapshotState.value = current.copy(
                    active = active,
                    state = result.state,
                    rounds = rounds,
                    revision = result.revision,
                )
                // Replace the stored draft with an empty one once the server has the round.
                draftStore?.save(PhaseRoundDraft(), result.revision, blocked = false)
                // If the device save above throws, the revision and draft states keep their old
                // values, while the snapshot already shows the new journal; the committed branch
                // below reports that case.
                revisionState.value = result.revision
                draftState.updateDraft(PhaseRoundDraft())
                errorState.value = null
                return
            } catch (failure: Exception) {
                pendingFailure = failure
            }
        }
        val finalFailure = pendingFailure ?: return
        busyState.value = true
        when {
            // The server already has the change, so the draft is blocked instead of being retried
            // against the journal.
            committed -> {
                lockedState.value = true
                errorState.value = resources.getString(R.string.phase_server_saved_local_error)
            }
            finalFailure is CancellationException -> {
                errorState.value = resources.getString(R.string.phase_request_interrupted_error)
                throw finalFailure
            }
            else -> {
                // Only an HTTP 409 from the API counts as a conflict; every other failure leaves
                // the round unconfirmed.
                val isConflict = finalFailure is RalveVelApiException && finalFailure.statusCode == 409
                errorState.value = if (isConflict) {
                    resources.getString(R.string.phase_conflict_error)
                } else {
                    resources.getString(R.string.phase_save_unconfirmed_error)
                }
            }
        }
    } finally {
        savingState.value = false
    }
}
