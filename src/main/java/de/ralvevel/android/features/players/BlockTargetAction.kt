/*
 * Builds a ModerationTarget from the friend request's user id and name, and hands it with the
 * shared blocking state to setBlockingTarget when invoked.
 */
package de.ralvevel.android.features.players

import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.FriendRequest

internal class BlockTargetAction(
    private val request: FriendRequest,
    private val blockingTarget: MutableState<ModerationTarget?>,
) : () -> Unit {
    override fun invoke() {
        setBlockingTarget(
            blockingTarget = blockingTarget,
            target = ModerationTarget(request.user.id, request.user.name),
        )
    }
}
