package de.ralvevel.android.features.games

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.GameRequest
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one game request row. It reuses the submit and withdraw handlers across recompositions
 * while their captured inputs stay the same instances.
 */
class GameRequestItemContent(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val isLoading: MutableState<Boolean>,
    private val gameName: MutableState<String>,
    private val playMedium: MutableState<String>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val gameType: MutableState<String>,
    private val publisherLink: MutableState<String>,
    private val reason: MutableState<String>,
    private val payload: MutableState<GameRequestsPayload>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Bit flags recording which parameters changed since the last composition.
        var dirty = changed
        // Bits 1–2 describe itemScope. If the caller set neither, ask the composer: 0b0100 means
        // changed, 0b0010 means unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0b0100 else 0b0010
        }
        // The same scheme for index in bits 4–5: 0b00100000 means changed, 0b00010000 means
        // unchanged.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body is skipped only when bits 1, 4 and 7 are all set and bit 0 is clear.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws ClassCastException if items holds anything but GameRequest.
            val request = items[index] as GameRequest
            composer.startReplaceGroup(-1080286310)
            // Submitting stays disabled while a load is in progress.
            val canSubmitUpdate = !isLoading.value

            // The MutableState holders are not compared. Only scope, settings, resources and the
            // request instance force a new handler.
            val submitRequestKeysChanged = composer.changedInstance(coroutineScope) or
                composer.changedInstance(appSettings) or composer.changedInstance(resources) or
                composer.changedInstance(request)
            // Holds Composer.Empty on first composition, so a handler is always built then.
            var submitRequest = composer.rememberedValue()
            if (submitRequestKeysChanged || submitRequest == Composer.Empty) {
                submitRequest = de.ralvevel.android.features.games.GameRequestSubmitClick(
                    coroutineScope,
                    request,
                    gameName,
                    playMedium,
                    isLoading,
                    error,
                    notice,
                    appSettings,
                    gameType,
                    publisherLink,
                    reason,
                    resources,
                    payload
                )
                composer.updateRememberedValue(submitRequest)
            }

            val withdrawRequestKeysChanged = composer.changedInstance(coroutineScope) or
                composer.changedInstance(appSettings) or composer.changedInstance(resources) or
                composer.changedInstance(request)
            // This slot is read after the submit slot, so the two remembered values must keep this
            // order.
            var withdrawRequest = composer.rememberedValue()
            if (withdrawRequestKeysChanged || withdrawRequest == Composer.Empty) {
                withdrawRequest = de.ralvevel.android.features.games.GameRequestWithdrawClick(
                    coroutineScope,
                    request,
                    isLoading,
                    error,
                    notice,
                    appSettings,
                    resources,
                    payload
                )
                composer.updateRememberedValue(withdrawRequest)
            }

            de.ralvevel.android.features.games.GameRequestCard(
                request = request,
                canSubmitUpdate = canSubmitUpdate,
                onSubmitRequest = submitRequest as () -> Unit,
                onWithdrawRequest = withdrawRequest as () -> Unit,
                composer,
                GameRequest.`$stable`,
            )
            // Closes the group opened by startReplaceGroup on the same path.
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
