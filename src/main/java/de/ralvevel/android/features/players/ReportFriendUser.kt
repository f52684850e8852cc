/*
 * Callback that puts an existing friend's id and name into reportingTarget as the moderation
 * target to report.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendUser

internal class ReportFriendUser(
    private val friend: FriendUser,
    private val reportingTarget: MutableState<ModerationTarget?>
) : () -> Unit {
    override fun invoke() {
        reportingTarget.value = ModerationTarget(id = friend.id, name = friend.name)
    }
}
