/*
 * Submits a report about a moderation target by forwarding its content type, reason and details to
 * the reportTarget extension on the moderation state.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.service.AppSettings

internal class ReportAction(
    private val target: ModerationTarget?,
    private val contentType: String,
    private val reason: String,
    private val details: String,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val appSettings: AppSettings,
    private val resources: Resources,
    private val moderation: MutableState<ModerationPayload?>,
    private val message: MutableState<String?>,
) {
    /**
     * The target may be null, and that case is handled inside reportTarget, which also receives
     * the shared loading, error and message states.
     */
    suspend fun run() =
        moderation.reportTarget(
            isLoading = isLoading,
            error = error,
            appSettings = appSettings,
            resources = resources,
            message = message,
            target = target,
            contentType = contentType,
            reason = reason,
            details = details,
        )
}
