/*
 * No-argument callback that stores the friend request's user id and name in blockingTarget, so
 * observers of that state see whom to block.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest

internal class BlockFriendRequestUser(
    private val request: FriendRequest,
    private val blockingTarget: MutableState<ModerationTarget?>
) : () -> Unit {
    override fun invoke() {
        blockingTarget.value = ModerationTarget(id = request.user.id, name = request.user.name)
    }
}
