/*
 * Builds a ModerationTarget from the friend request's user id and name, and hands it with the
 * shared reporting state to setReportingTarget when invoked.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest

internal class ReportTargetAction(
    private val request: FriendRequest,
    private val reportingTarget: MutableState<ModerationTarget?>,
) : () -> Unit {
    override fun invoke() {
        setReportingTarget(
            reportingTarget = reportingTarget,
            target = ModerationTarget(request.user.id, request.user.name),
        )
    }
}
