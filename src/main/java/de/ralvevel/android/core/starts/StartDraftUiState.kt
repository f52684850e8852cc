/*
 * Keeps a start draft handle and its loaded draft as Compose state, tied to the account epoch read
 * at construction. Once that epoch changes, the getters hide the handle and draft and report
 * failure. reload clears everything, builds a scope from the base URL, the current user id and the
 * slot, then loads through a handle over a store in the directory. resume and discard each run one
 * IO action on the handle and then always reload.
 */
package de.ralvevel.android.core.starts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.service.AppSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Compose-observable state of a scoped start draft, bound to the account active at construction. */
class StartDraftUiState(
    private val directory: File,
    private val settings: AppSettings,
    private val slot: String,
) {
    /**
     * Read once, so any later account switch permanently makes handle and draft null and failed
     * true for this instance.
     */
    private val accountEpoch = RalveVelApi.shared.accountEpoch.value
    private var currentHandle by mutableStateOf<StartDraftHandle?>(null)
    private var currentDraft by mutableStateOf<StartDraft?>(null)
    /**
     * Starts true, so canStart is false and resume returns null until the first reload finishes.
     */
    var busy by mutableStateOf(true)
        private set
    private var operationFailed by mutableStateOf(false)

    private val isCurrentAccount: Boolean
        get() = accountEpoch == RalveVelApi.shared.accountEpoch.value

    val handle: StartDraftHandle?
        get() = currentHandle.takeIf { isCurrentAccount }

    val draft: StartDraft?
        get() = currentDraft.takeIf { isCurrentAccount }

    val failed: Boolean
        get() = operationFailed || !isCurrentAccount

    /**
     * A start is offered only when no saved draft exists.
     */
    val canStart: Boolean
        get() = !busy && !failed && handle != null && draft == null

    suspend fun reload() {
        currentHandle = null; currentDraft = null; busy = true; operationFailed = false
        try {
            // The state is written back on the caller's thread, not on the IO thread.
            val (next, loaded) = withContext(Dispatchers.IO) {
                val base = settings.baseUrl()
                val api = RalveVelApi.shared
                // Any failing check throws into the catch below, which sets the failure flag with
                // both values cleared.
                check(isCurrentAccount)
                val epoch = api.accountEpoch.value
                val scope = StartScope.create(base, api.me(base).user.id, slot)
                val next = StartDraftHandle(
                    scope, StartDraftStore(directory),
                    { api.me(base).user.id }, api::sendStartDraft
                )
                val loaded = next.load()
                // Checked again after the network calls, so a switch during loading discards the
                // result.
                check(epoch == api.accountEpoch.value)
                next to loaded
            }
            currentHandle = next
            currentDraft = loaded
        } catch (error: Exception) { operationFailed = true; currentHandle = null; currentDraft = null }
        busy = false
    }

    suspend fun resume(): StartResult? {
        if (busy || failed) return null
        busy = true
        var resumeFailed = false
        return try {
            withContext(Dispatchers.IO) {
                val activeHandle = checkNotNull(handle)
                // If the base URL changed since loading, the rebuilt scope differs and resume
                // yields null.
                check(StartScope.create(settings.baseUrl(), activeHandle.scope.userId, slot) == activeHandle.scope)
                activeHandle.resume()
            }.let { StartResult(checkNotNull(draft), it) }
        } catch (error: Exception) { resumeFailed = true; null }
        finally {
            reload()
            // reload() clears the failure flag, so it is set again afterwards
            if (resumeFailed) operationFailed = true
        }
    }

    suspend fun discard() {
        if (busy) return
        busy = true
        var discardFailed = false
        // With no handle, checkNotNull throws and the reload ends in the failed state.
        try { withContext(Dispatchers.IO) { checkNotNull(handle).discardAfterReview() } }
        catch (error: Exception) { discardFailed = true }
        finally { reload(); if (discardFailed) operationFailed = true }
    }
}
