/*
 * Callback that stores the friend request's user id and name in reportingTarget, so observers of
 * that state see whom to report.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest

internal class ReportFriendRequestUser(
    private val request: FriendRequest,
    private val reportingTarget: MutableState<ModerationTarget?>
) : () -> Unit {
    override fun invoke() {
        reportingTarget.value = ModerationTarget(id = request.user.id, name = request.user.name)
    }
}
