/*
 * Makes one friend the blocking target: invoking it stores a ModerationTarget built from that
 * friend's id and name in the shared state.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendUser

internal class SetBlockingTargetAction(
    private val friend: FriendUser,
    private val blockingTarget: MutableState<ModerationTarget?>,
) : () -> Unit {
    override fun invoke() {
        blockingTarget.value = ModerationTarget(id = friend.id, name = friend.name)
    }
}
