/*
 * Supplies the composable content for one row of a lazy list of blocked users, taking the user at
 * the given index. Each call reads the shared loading flag and builds or reuses an unblock action,
 * then passes the user, the busy flag and the action to BlockedUserCard. The action holds the
 * scope, settings, resources and the error, moderation and message holders, which are the caller's
 * own instances.
 */
package de.ralvevel.android.features.players

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.ralvevel.android.core.model.BlockedUser
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.service.AppSettings
import kotlinx.coroutines.CoroutineScope

/** Renders one card of the blocked users list (PlayersScreens.kt). */
internal class ItemsBlockedUserCard(
  private val items: List<BlockedUser>,
  private val coroutineScope: CoroutineScope,
  private val appSettings: AppSettings,
  private val resources: Resources,
  private val isLoading: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val moderation: MutableState<ModerationPayload?>,
  private val message: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val user = items[index]
    // Reading the state here makes this row recompose whenever the loading flag changes.
    val isBusy = isLoading.value

    // The state holders are not keys, so the action is rebuilt only when the scope, settings,
    // resources or user change.
    val onUnblock = remember(coroutineScope, appSettings, resources, user) {
      UnblockLaunchAction(coroutineScope, user, isLoading, error, appSettings, resources, moderation, message)
    }

    BlockedUserCard(
      user = user,
      isBusy = isBusy,
      onUnblock = onUnblock,
    )
  }
}
