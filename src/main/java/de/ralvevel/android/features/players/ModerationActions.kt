package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.R
import de.ralvevel.android.core.api.RalveVelApi
import de.ralvevel.android.core.api.reportUser
import de.ralvevel.android.core.model.BlockedUser
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.model.ModerationReportRequest
import de.ralvevel.android.core.service.AppSettings

/** Opens the report dialog for target. */
internal fun setReportingTarget(reportingTarget: MutableState<ModerationTarget?>, target: ModerationTarget) {
    reportingTarget.value = target
}

/** Opens the block confirmation for target. */
internal fun setBlockingTarget(blockingTarget: MutableState<ModerationTarget?>, target: ModerationTarget) {
    blockingTarget.value = target
}

/** Reports target for reason (a key of ModerationPayload.reasons); a null target sends nothing. */
internal suspend fun MutableState<ModerationPayload?>.reportTarget(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    message: MutableState<String?>,
    target: ModerationTarget?,
    contentType: String,
    reason: String,
    details: String,
) {
    if (target == null) return
    runPlayersChange(isLoading, error, resources, message) {
        val payload = RalveVelApi.shared.reportUser(
            appSettings.baseUrl(),
            ModerationReportRequest(targetUserId = target.id, contentType = contentType, reason = reason, details = details),
        )
        value = payload
        payload.message ?: resources.getString(R.string.players_report_sent)
    }
}

/**
 * Blocks target once the user has confirmed it. The server also ends a friend link and open
 * requests with that user, so the friends are read again.
 */
internal suspend fun blockTarget(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    moderation: MutableState<ModerationPayload?>,
    friends: MutableState<FriendsPayload?>,
    message: MutableState<String?>,
    target: ModerationTarget,
) = runPlayersChange(isLoading, error, resources, message) {
    val baseUrl = appSettings.baseUrl()
    val payload = RalveVelApi.shared.blockUser(baseUrl, target.id)
    moderation.value = payload
    friends.value = RalveVelApi.shared.friends(baseUrl)
    payload.message ?: resources.getString(R.string.players_blocked_done, target.name)
}

internal suspend fun unblockTarget(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    resources: Resources,
    moderation: MutableState<ModerationPayload?>,
    message: MutableState<String?>,
    blocked: BlockedUser,
) = runPlayersChange(isLoading, error, resources, message) {
    val payload = RalveVelApi.shared.unblockUser(appSettings.baseUrl(), blocked.id)
    moderation.value = payload
    payload.message ?: resources.getString(R.string.players_unblocked_done, blocked.name)
}
