/*
 * Supplies the composable content for one row of a lazy list of friends, taking the friend at the
 * given index. Each call builds or reuses three actions and passes them, with the friend and the
 * shared busy flag, to SocialFriendCard. The remove action holds the scope, settings, resources
 * and the error, friends and message holders. Report and block hold only the friend and their own
 * target holder. Every holder is the caller's own instance, so all rows share the same state.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.FriendUser
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

/** Renders one card of the friends list (PlayersScreens.kt). */
internal class ItemsFriendCard(
  private val items: List<FriendUser>,
  private val coroutineScope: CoroutineScope,
  private val appSettings: AppSettings,
  private val resources: Resources,
  private val isLoading: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val friends: MutableState<FriendsPayload?>,
  private val message: MutableState<String?>,
  private val reportingTarget: MutableState<ModerationTarget?>,
  private val blockingTarget: MutableState<ModerationTarget?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val friend = items[index]
    // Reading the state here makes this row recompose whenever the loading flag changes.
    val isBusy = isLoading.value

    // The state holders are not keys, so only a new scope, settings, resources or friend rebuilds
    // this action.
    val onRemove = remember(coroutineScope, appSettings, resources, friend) {
      UnlinkFriendClick(coroutineScope, friend, isLoading, error, appSettings, resources, friends, message)
    }
    // Only the friend is a key, so the reportingTarget holder captured first stays in use for as
    // long as the friend stays the same.
    val onReport = remember(friend) { ReportFriendUser(friend, reportingTarget) }
    // Block has the same captures as report, so the same single key applies.
    val onBlock = remember(friend) { SetBlockingTargetAction(friend, blockingTarget) }

    SocialFriendCard(
      friend = friend,
      isBusy = isBusy,
      onRemove = onRemove,
      onReport = onReport,
      onBlock = onBlock,
    )
  }
}
