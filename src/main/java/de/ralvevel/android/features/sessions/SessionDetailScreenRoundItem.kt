/*
 * Builds one lazy-list row per round: the item at the index is cast to ScoreRound and passed to
 * RoundCard with the profile, a delete flag, the caller-owned loading state and a remembered
 * delete action.
 */
package de.ralvevel.android.features.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.ScoreRound
import de.ralvevel.android.core.model.SessionDetailPayload

/** Renders one round of the session as a card; only the newest round may be deleted. */
class SessionDetailScreenRoundItem(
    private val items: List<Any?>,
    private val payload: SessionDetailPayload,
    private val deletingRoundDelegate: MutableState<ScoreRound?>,
    private val isLoadingDelegate: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val round = items[index] as ScoreRound
        val profile = payload.scoreProfile.profile

        // Index 0 counts as the newest round, so rounds must arrive newest first; the session and
        // profile checks must also all hold.
        val canDeleteRound =
            index == 0 &&
                payload.session.active &&
                payload.session.canWrite &&
                payload.scoreProfile.supportsUndo

        val isLoading = isLoadingDelegate.value
        // Keyed on the state and the round, so the action is rebuilt only when either one changes.
        val requestDelete = remember(deletingRoundDelegate, round) {
            deleteRoundAction(round, deletingRoundDelegate)
        }

        RoundCard(
            round,
            profile,
            canDeleteRound,
            isLoading,
            requestDelete,
        )
    }
}
